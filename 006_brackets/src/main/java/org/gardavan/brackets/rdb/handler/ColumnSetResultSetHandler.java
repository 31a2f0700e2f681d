/*
 * Builds one column-set description from a result set shaped like a column catalogue query, with
 * one row per column giving its table, name, length, nullability, type name and default. It first
 * walks every row to collect those column entries. It then reads the result set's own metadata and
 * appends one more entry per result column to the same list. The type and precision are filled
 * only for those metadata entries.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.datax.util.jdbc.DBTypesTranslator;

public class ColumnSetResultSetHandler implements
		ResultSetHandler<BracketColumnSetMetadata> {

	@Override
	public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
		BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata();
		List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
		while (rs.next()) {
			// Each row overwrites the set's name, so the last row's table name wins; with no rows
			// it is never set. Locale.ROOT keeps the upper-casing independent of the default
			// locale.
			bracketColumnSetMetadata.setName(rs.getString("TABLE_NAME").toUpperCase(Locale.ROOT));
			BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata();
			bracketColumnMetadata.setName(rs.getString("column_name"));
			// JDBC getInt returns 0 for SQL NULL, so columns without a character length get scale
			// 0.
			bracketColumnMetadata.setScale(rs.getInt("character_maximum_length"));
			String nullable = rs.getString("is_nullable");
			// Constant-first comparison tolerates a null is_nullable; any other value leaves the
			// flag untouched.
			if ("YES".equals(nullable)) {
				bracketColumnMetadata.setNullable(true);
			}
			bracketColumnMetadata.setOriginalType(rs.getString("udt_name"));
			bracketColumnMetadata.setDefaultValue(rs.getString("col_default"));
			columns.add(bracketColumnMetadata);
		}
		bracketColumnSetMetadata.setColumns(columns);

		ResultSetMetaData resultSetMetaData = rs.getMetaData();
		for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
			BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata();
			bracketColumnMetadata.setName(resultSetMetaData.getColumnName(i));
			bracketColumnMetadata.setOriginalType(resultSetMetaData
					.getColumnTypeName(i));
			bracketColumnMetadata.setType(DBTypesTranslator.mapping2DataType(
					resultSetMetaData.getColumnType(i),
					resultSetMetaData.getPrecision(i),
					resultSetMetaData.getScale(i)));
			bracketColumnMetadata.setPrecision(resultSetMetaData.getPrecision(i));
			bracketColumnMetadata.setScale(resultSetMetaData.getScale(i));
			// The JDBC codes are 0 for no nulls, 1 for nullable and 2 for unknown, so unknown
			// counts as nullable.
			if (resultSetMetaData.isNullable(i) > 0) {
				bracketColumnMetadata.setNullable(true);
			} else {
				bracketColumnMetadata.setNullable(false);
			}
			columns.add(bracketColumnMetadata);
		}
		bracketColumnSetMetadata.setColumns(columns);

		return bracketColumnSetMetadata;
	}
}
