/*
 * Turns Oracle index-column rows into the same key/value maps the generic handler builds, then
 * hands them to EntityHandlerUtils to build IndexEntity objects.
 */
package org.gardavan.brackets.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class OracleIndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {
    @Override
    public List<IndexEntity> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> map = new HashMap<>();
            map.put("TABLE_CAT", rs.getString("table_name"));
            map.put("INDEX_NAME", rs.getString("index_name"));
            map.put("COLUMN_NAME", rs.getString("column_name"));
            String type = rs.getString("index_type");
            // Only a unique index of type NORMAL is reported as UNIQUE; a unique index of any
            // other type keeps its index_type, as every non-unique index does. Unlike the generic
            // handler, no METHOD key is set.
            map.put("TYPE", "UNIQUE".equals(rs.getString("UNIQUENESS")) && "NORMAL".equals(type) ? "UNIQUE" : type);
            list.add(map);
        }
        return EntityHandlerUtils.indexEntitiesHandler(list);
    }
}
