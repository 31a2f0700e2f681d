/*
 * Reads the first column of each row into a list of schema names in row order; an empty result
 * gives an empty list.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class SchemaHandler implements ResultSetHandler<List<String>> {

	@Override
	public List<String> handle(ResultSet rs) throws SQLException {
		List<String> schemas = new LinkedList<String>();
		while (rs.next()) {
			schemas.add(rs.getString(1));
		}
		return schemas;
	}
}
