/*
 * Turns each index row into a string map, in result-set order. Each map keeps the table name under
 * TABLE_CAT, the index name and method, and the oid and indnatts values used to look up index
 * columns afterwards.
 */
package org.gardavan.brackets.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class PostgreSQLIndexResultSetHandler implements ResultSetHandler<List<Map<String, String>>> {

    @Override
    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> map = new HashMap<>();
            map.put("TABLE_CAT", rs.getString("table_name"));
            // Column 8 is read by position, and a null value there throws NullPointerException.
            map.put("COLUMN_NAME", rs.getString(8).toUpperCase(Locale.ROOT));
            map.put("TYPE", rs.getString("index_type"));
            map.put("INDEX_NAME", rs.getString("index_name"));
            map.put("oid", rs.getString("oid"));
            map.put("indnatts", rs.getString("indnatts"));
            list.add(map);
        }
        return list;
    }
}
