/*
 * Wraps the first column of each SHOW TABLES row in a one-entry map, giving the same list-of-maps
 * shape as the other view handlers so HiveDialect can return it as its view-set handler.
 */
package org.gardavan.brackets.hive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/** The rows of SHOW TABLES as maps of TABLE_NAME, the key ManageableHiveSource.showViews reads. */
public class HiveTableNameHandler implements ResultSetHandler<List<Map<String, String>>> {
    @Override
    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> tables = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> table = new HashMap<>();
            table.put("TABLE_NAME", rs.getString(1));
            tables.add(table);
        }
        return tables;
    }
}
