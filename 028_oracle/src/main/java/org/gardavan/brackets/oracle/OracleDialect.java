/*
 * Builds Oracle SQL as strings: DDL for indexes, keys, tables, columns and views, dictionary
 * queries over USER_ and SYS.ALL_ views, and factories for the handlers that read those rows.
 * Nothing is executed here; callers run the returned text. Names are inserted through
 * String.format exactly as passed. Some methods double-quote schema and table while others insert
 * them bare, so the case a caller must supply differs by method.
 */
package org.gardavan.brackets.oracle;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class OracleDialect extends CommonRdbDialect {

	public String addIndex(String type, String tableName, String indexName, List<String> columnList) {
		String columns = StringUtils.join(columnList, ",");
		String sql = String.format("create %s index %s on %s(%s)", type, indexName, tableName, columns);
		return sql;
	}

	/**
	 * Returns one row per indexed column of a table owned by the current user. The table name is
	 * compared literally, so it must match the case stored in the dictionary.
	 */
	public String showIndex(String tableName) {
		String sql = String.format("SELECT a.table_name, a.index_type, a.UNIQUENESS,"
				+ "b.index_name, b.column_name  FROM user_indexes a, user_ind_columns b "
				+ " WHERE a.table_name = b.table_name  AND a.index_name = b.index_name "
				+ " AND a.table_name = '%s'", tableName);

		return sql;

	}

	/**
	 * Returns one row per column of each foreign key (type 'R'), ordered by constraint and then
	 * POSITION. R_COLUMN_NAME is matched by POSITION, so the second local column pairs with the
	 * second referenced column. The column aliases are the names that
	 * OracleForeignResultSetHandler reads.
	 */
	public String showForeignKey(String schema, String tableName) {
		String sql = String.format("SELECT CONS.TABLE_NAME, CONS.CONSTRAINT_NAME, CONS.CONSTRAINT_TYPE," +
				" CONS.DELETE_RULE, CONS.DEFERRABLE, CONS.DEFERRED, CONS.VALIDATED, CONS.RELY," +
				" CONS.SEARCH_CONDITION, CONS.STATUS, COLS.COLUMN_NAME, CONS.R_OWNER, CONS_R.TABLE_NAME R_TABLE_NAME," +
				" CONS.R_CONSTRAINT_NAME, (SELECT COLS_R.COLUMN_NAME FROM SYS.ALL_CONS_COLUMNS COLS_R " +
				"WHERE COLS_R.OWNER = CONS.R_OWNER AND COLS_R.CONSTRAINT_NAME = CONS.R_CONSTRAINT_NAME AND COLS_R.POSITION = COLS.POSITION) R_COLUMN_NAME" +
				" FROM SYS.ALL_CONSTRAINTS CONS, SYS.ALL_CONS_COLUMNS COLS, SYS.ALL_CONSTRAINTS CONS_R" +
				" WHERE COLS.OWNER(+) = CONS.OWNER AND COLS.TABLE_NAME(+) = CONS.TABLE_NAME" +
				" AND COLS.CONSTRAINT_NAME(+) = CONS.CONSTRAINT_NAME AND CONS_R.OWNER(+) = CONS.R_OWNER" +
				" AND CONS_R.CONSTRAINT_NAME(+) = CONS.R_CONSTRAINT_NAME AND CONS.OWNER = '%s' AND CONS.TABLE_NAME = '%s'" +
				" AND CONS.CONSTRAINT_TYPE = 'R'" +
				" ORDER BY CONS.TABLE_NAME, CONS.CONSTRAINT_NAME, COLS.POSITION", schema, tableName);
		return sql;
	}

	public String addForeignKey(String schema, String tableName, List<String> column, String fkTable, String onDelete, List<String> fkColumn) {
		// A rule such as "CASCADE" becomes "ON DELETE CASCADE". A null or empty rule becomes ""
		// through defaultString below, so the clause is left out.
		if (StringUtils.isNotEmpty(onDelete)) {
			onDelete = "ON DELETE " + onDelete;
		}
		String sql = String.format("ALTER TABLE \"%s\".\"%s\" add CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s(%s) %s",
				schema, tableName.toUpperCase(Locale.ROOT),random("fk"), StringUtils.join(column, ","), fkTable, StringUtils.join(fkColumn, ","), StringUtils.defaultString(onDelete));
		return sql;
	}

	public String dropForeignKey(String tableName, String foreignKeyName) {
		String sql = String.format("alter table %s drop constraint %s", tableName, foreignKeyName);
		return sql;
	}

	@Override
	public String addPrimaryKey(String schema, String tableName, List<String> columns) {
		// Upper-casing runs after quoting, so columns [id, name] become ("ID","NAME") and the
		// table becomes a quoted upper-case name.
		String sql = String.format("alter table \"%s\".\"%s\" add primary key (%s)", schema, tableName.toUpperCase(Locale.ROOT), buildPrimaryColumns(columns).toUpperCase(Locale.ROOT));
		return sql;
	}

	/**
	 * Quotes every entry in place, so the caller's list must be mutable and is changed by the
	 * call. A second call on the same list would quote the names twice.
	 */
	private String buildPrimaryColumns(List<String> columns) {
		for (int i = 0; i < columns.size(); i++) {
			columns.set(i, "\"" + columns.get(i) + "\"");
		}
		return StringUtils.join(columns, ",");
	}

	public String dropIndex(String indexName) {
		String sql = String.format("DROP INDEX %s", indexName);
		return sql;
	}

	
	public String getCreateTableSql(BracketColumnSetMetadata tableMetadata) {
		StringBuffer sbuf = new StringBuffer();
		// columns
		sbuf.append(buildColumns(tableMetadata.getColumns()));
		// CREATE TABLE
		String sql = String.format("CREATE TABLE %s (\n" + "%s)", tableMetadata.getName(), sbuf);
		return sql;
	}

	protected String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
		StringBuffer sbuf = new StringBuffer();
		int i = 0;
		for (BracketColumnMetadata columnMetadata : columnMetadatas) {
			if (i++ > 0) {
				sbuf.append(",\n");
			}
			sbuf.append(buildColumn(columnMetadata));
		}

		return sbuf.toString();
	}

	protected String buildColumn(BracketColumnMetadata columnMetadata) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(columnMetadata.getName());
		sbuf.append(" ");

		Integer i = columnMetadata.getPrecision();
		int precision = -1;
		int scale = -1;
		if (i != null) {
			precision = i;
		}
		i = columnMetadata.getScale();
		if (i != null) {
			scale = i;
		}
		String type = columnMetadata.getOriginalType();
		// DATETIME never gets a size. For other types a size is added only when precision is
		// positive, and scale is added only when it is positive too. NUMBER with 10,2 gives
		// NUMBER(10,2), VARCHAR2 with 20,0 gives VARCHAR2(20), and a null precision leaves the
		// type bare.
		if(!"DATETIME".equals(type)){
			if(precision > 0){
				type += "(" + precision;
				if(scale > 0){
					type += "," + scale;
				}
				type += ")";
			}
		}
		sbuf.append(type);

		Serializable dv = columnMetadata.getDefaultValue();
		if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
			// The leading-quote test runs before customTrim. The cast means the default must be a
			// String.
			boolean literal = dv.toString().startsWith("'");
			dv = customTrim((String) dv, '\'');
		String dvTrim = StringUtils.trim("\'");
			sbuf.append(" DEFAULT ");
			// The default is written in single quotes if it started with a quote, or if the
			// lower-cased type contains "char" or is exactly clob or nclob. Otherwise it is
			// written bare, so SYSDATE or 0 stays an expression or a number.
			if (literal || columnMetadata.getOriginalType().toLowerCase(Locale.ROOT).matches(".*char.*|n?clob")) {
				sbuf.append('\'').append(dv).append('\'');
			} else {
				sbuf.append(dv);
			}

		}

		// Nullable columns get no NULL keyword, so they take Oracle's default.
		if (!columnMetadata.isNullable()) {
			sbuf.append(" NOT NULL");
		}

		return sbuf.toString();
	}

	public String getDropTableSql(String tableName) {
		String sql = String.format("drop table %s", tableName);
		return sql;
	}

	/**
	 * Oracle's parenthesised ADD list adds several columns in one statement, each rendered the
	 * same way as in CREATE TABLE.
	 */
	public String addColumn(BracketColumnSetMetadata bracketColumnSetMetadata) {
		StringBuffer sbuf = new StringBuffer();
		// columns
		sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
		String sql = String.format("alter table %s add (\n"
				+ "%s)", bracketColumnSetMetadata.getName(), sbuf);
		return sql;
	}


	public String alterColumn(String schema,String tableName, BracketColumnMetadata column) {
		// Changes only the type and default; nullability is changed through alterNullInfo. Names
		// are quoted but not upper-cased, so they must already be in their stored case.
		String sql = String.format("ALTER TABLE \"%s\".\"%s\" MODIFY (%s)",schema,tableName,buildColumnWithoutNull(column));
		return sql;
	}
	public String alterNullInfo(String schema,String tableName, BracketColumnMetadata column) {
		String nullinfo=" NULL ";
		if(!column.isNullable()){
			nullinfo=" NOT NULL ";
		}
		String sql = String.format("ALTER TABLE \"%s\".\"%s\"  MODIFY (%s %s)", schema,tableName,column.getName(), nullinfo);
		return sql;
	}

	public String dropColumn(String tableName, List<String> columns) {
		String sql = String.format("alter table %s DROP (%s)", tableName, StringUtils.join(columns, ","));
		return sql;
	}

	@Override
	public String createOrReplaceView(String schema, String viewName, String viewSql) {
		String sql = String.format("CREATE OR REPLACE VIEW \"%s\".\"%s\" AS %s", schema, viewName, viewSql);
		return sql;
	}

	@Override
	public String selectViewData(String schema, String viewName) {
		String sql = String.format("select * from \"%s\".\"%s\"", schema, viewName);
		return sql;
	}

	@Override
	public String dropView(String schema, String viewName) {
		String sql = String.format("drop view \"%s\".\"%s\"", schema, viewName);
		return sql;
	}

	@Override
	public String showViews(String schema) {
		// The (+) outer join keeps views that have no constraint and repeats a view once for each
		// of its constraints.
		String sql = String.format("SELECT V.VIEW_NAME, V.READ_ONLY," +
				" (SELECT STATUS FROM SYS.ALL_OBJECTS WHERE OWNER = V.OWNER AND OBJECT_NAME = V.VIEW_NAME AND OBJECT_TYPE = 'VIEW' AND SUBOBJECT_NAME IS NULL) STATUS," +
				" (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) COMMENTS," +
				" C.CONSTRAINT_NAME, C.CONSTRAINT_TYPE FROM SYS.ALL_VIEWS V, SYS.ALL_CONSTRAINTS C" +
				" WHERE C.OWNER(+) = V.OWNER AND C.TABLE_NAME(+) = V.VIEW_NAME AND V.OWNER = '%s'" +
				" ORDER BY V.OWNER, V.VIEW_NAME ASC", schema);
		return  sql;
	}

	/**
	 * Renders the type the same way as buildColumn but never adds NOT NULL. A default of exactly
	 * '' first becomes empty, and any default is then written inside single quotes.
	 */
	protected String buildColumnWithoutNull(BracketColumnMetadata columnMetadata) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(columnMetadata.getName());
		sbuf.append(" ");

		Integer i = columnMetadata.getPrecision();
		int precision = -1;
		int scale = -1;
		if (i != null) {
			precision = i;
		}
		i = columnMetadata.getScale();
		if (i != null) {
			scale = i;
		}
		String type = columnMetadata.getOriginalType();
		if(!"DATETIME".equals(type)){
			if(precision > 0){
				type += "(" + precision;
				if(scale > 0){
					type += "," + scale;
				}
				type += ")";
			}
		}
		sbuf.append(type);

		Serializable dv = columnMetadata.getDefaultValue();
		if (dv != null) {
			if(dv.equals("''")){
				dv = "";
			}
			dv = customTrim((String) dv, '\'');
			sbuf.append(" DEFAULT ");
			if (columnMetadata.getOriginalType().toLowerCase(Locale.ROOT).equals("varchar2")) {
				sbuf.append('\'').append(dv).append('\'');
			} else {
				sbuf.append("'");
				sbuf.append(dv);
				sbuf.append("'");
			}

		}

		return sbuf.toString();
	}

	public String getView(String schema, String viewName) {
		// The join to constraints can repeat a view's row. OracleViewResultSetHandler keeps only
		// the last TEXT, so the repeats give the same result.
		String sql = String.format("SELECT V.VIEW_NAME, V.TEXT_LENGTH, V.TEXT FROM SYS.ALL_VIEWS V, SYS.ALL_CONSTRAINTS C" +
				" WHERE C.OWNER(+) = V.OWNER AND C.TABLE_NAME(+) = V.VIEW_NAME AND V.OWNER = '%s' AND V.VIEW_NAME = '%s'" +
				" ORDER BY V.OWNER, V.VIEW_NAME ASC", schema, viewName);
		return sql;
	}

	@Override
	public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
		ResultSetHandler resultSetHandler = new OracleIndexResultSetHandler();
		return resultSetHandler;
	}

	public ResultSetHandler<String> viewResultHandler() {
		ResultSetHandler resultSetHandler = new OracleViewResultSetHandler();
		return resultSetHandler;
	}

	public ResultSetHandler<List<RestraintEntity>> foreignKeyResultHandler() {
		ResultSetHandler resultSetHandler = new OracleForeignResultSetHandler();
		return resultSetHandler;
	}

	@Override
	public ResultSetHandler<List<String>> showDatabasesHandler() {
		ResultSetHandler<List<String>> dataBasesHandler = new OracleSchemaHandler();
		return dataBasesHandler;
	}

	@Override
	public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
		ResultSetHandler resultSetHandler = new OracleViewSetResultSetHandler();
		return resultSetHandler;
	}

	@Override
	public String showSchemas() {
		// ISCURRENTUSER is 1 for the session's own user and 0 for every other user.
		String sql = "SELECT USERNAME, CASE WHEN (USERNAME = USER) THEN 1 ELSE 0 END ISCURRENTUSER FROM SYS.ALL_USERS";
		return sql;
	}
}
