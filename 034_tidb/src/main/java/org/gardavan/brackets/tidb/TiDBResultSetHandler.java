/*
 * Turns the rows of a SHOW INDEX query into index entities. Each row is copied into a map under
 * fixed keys, and the whole list is passed to EntityHandlerUtils.indexEntitiesHandler.
 */
package org.gardavan.brackets.tidb;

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

public class TiDBResultSetHandler extends IndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {

  @Override
  public List<IndexEntity> handle(ResultSet rs) throws SQLException {

    List<Map<String, String>> list = new ArrayList<>();
    // There is one map per result row, so an index over two columns yields two maps sharing
    // INDEX_NAME. The table name is stored under TABLE_CAT.
    while (rs.next()) {
      Map<String, String> map = new HashMap<>();
      map.put("TABLE_CAT", rs.getString("Table"));
      map.put("COLUMN_NAME", rs.getString("Column_name"));


      String type = rs.getString("Index_type");
      String nonUnique = rs.getString("Non_unique");
      String method = "NORMAL";
      // Non_unique 0 gives TYPE UNIQUE with Index_type as METHOD. A 1 with FULLTEXT or SPATIAL
      // keeps that as TYPE with an empty METHOD, and any other 1 gives NORMAL with Index_type as
      // METHOD. Any other value keeps the raw Index_type with METHOD NORMAL.
      if ("0".equals(nonUnique)) {
        type = "UNIQUE";
        method = rs.getString("Index_type");
      }
      if ("1".equals(nonUnique)) {
        if ("FULLTEXT".equalsIgnoreCase(type) || "SPATIAL".equalsIgnoreCase(type)) {
          method = "";
        } else {
          type = "NORMAL";
          method = rs.getString("Index_type");
        }
      }

      map.put("METHOD", method);
      map.put("TYPE", type);
      map.put("INDEX_NAME", rs.getString("Key_name"));

      list.add(map);
    }
    return EntityHandlerUtils.indexEntitiesHandler(list);
  }
}
