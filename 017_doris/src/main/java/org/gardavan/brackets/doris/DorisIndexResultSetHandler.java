/*
 * Turns the rows of a Doris SHOW INDEX result into index entities. Each row becomes a map in which
 * the Table, Column_name, Index_type and Key_name columns are stored under the keys TABLE_CAT,
 * COLUMN_NAME, TYPE and INDEX_NAME, and the shared EntityHandlerUtils.indexEntitiesHandler then
 * builds the entities from that list.
 */
package org.gardavan.brackets.doris;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.IndexResultSetHandler;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DorisIndexResultSetHandler extends IndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {

    public List<IndexEntity> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        while (rs.next()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("TABLE_CAT", rs.getString("Table"));
            map.put("COLUMN_NAME", rs.getString("Column_name"));
            map.put("TYPE", rs.getString("Index_type"));
            map.put("INDEX_NAME", rs.getString("Key_name"));
            list.add(map);
        }
        return EntityHandlerUtils.indexEntitiesHandler(list);
    }

}
