/*
 * Turns rows that each describe one column of an index into a list of maps (table, column, index
 * name, type, method), then hands that list to EntityHandlerUtils to build the IndexEntity
 * objects.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;

public class IndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {

	// Rows of information_schema.STATISTICS, one a column of an index
	@Override
	public List<IndexEntity> handle(ResultSet rs) throws SQLException {
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		while (rs.next()) {
			Map<String, String> map = new HashMap<String, String>();
			// The table name goes under the key TABLE_CAT; OracleIndexResultSetHandler fills the
			// same key the same way.
			map.put("TABLE_CAT", rs.getString("TABLE_NAME"));
			map.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
			map.put("INDEX_NAME", rs.getString("INDEX_NAME"));
			String type = rs.getString("INDEX_TYPE");
			String method = type;
			// A unique index (NON_UNIQUE "0") becomes type UNIQUE and keeps its index type, e.g.
			// BTREE, as the method. FULLTEXT and SPATIAL keep their type and get an empty method.
			// Anything else becomes NORMAL with its type as the method.
			if ("0".equals(rs.getString("NON_UNIQUE"))) {
				type = "UNIQUE";
			} else if ("FULLTEXT".equalsIgnoreCase(type) || "SPATIAL".equalsIgnoreCase(type)) {
				method = "";
			} else {
				type = "NORMAL";
			}
			map.put("TYPE", type);
			map.put("METHOD", method);
			list.add(map);
		}
		return EntityHandlerUtils.indexEntitiesHandler(list);
	}
}
