/*
 * Turns each view row into a map, renaming name to table_name and definition to view_definition,
 * the keys that ManageableSQLServerSource.getView looks up; no rows give an empty list.
 */
package org.gardavan.brackets.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SQLServerViewSetResultSetHandler implements ResultSetHandler<List<Map<String, String>>> {

    @Override
    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> map = new HashMap<>();
            map.put("table_name", rs.getString("name"));
            map.put("view_definition", rs.getString("definition"));
            list.add(map);
        }
        return list;
    }
}
