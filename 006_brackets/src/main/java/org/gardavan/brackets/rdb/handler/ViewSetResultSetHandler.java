/*
 * Copies every row into a map from column label to string value, giving one map per view in row
 * order.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewSetResultSetHandler implements ResultSetHandler<List<Map<String, String>>> {

	// One map a view, keyed by the lower-cased column labels (table_schema, table_name, view_definition)
	@Override
	public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
		List<Map<String, String>> views = new LinkedList<Map<String, String>>();
		ResultSetMetaData metaData = rs.getMetaData();
		while (rs.next()) {
			Map<String, String> view = new HashMap<String, String>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				// Labels are lower-cased with Locale.ROOT, so the keys depend neither on how the
				// database cases them nor on the default locale; two labels differing only in case
				// would overwrite each other.
				view.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getString(i));
			}
			views.add(view);
		}
		return views;
	}
}
