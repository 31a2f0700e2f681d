/*
 * Builds DM8 SQL text for table, column, view, index and key changes, and supplies the result-set
 * handlers that turn DM8 catalog queries into lists and metadata. Every statement comes from
 * String.format, which puts in object names as schema.name and inserts the arguments exactly as
 * given. CREATE TABLE and the add and modify column statements share buildColumns, which joins the
 * per-column definitions made by buildColumn. alterColumn, alterColumnDefaultValue and
 * alterColumnNullable each produce one narrower ALTER for a single column. The class declares no
 * fields of its own.
 */
package org.gardavan.brackets.dm8;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ColumnSetResultSetHandler;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.datax.sd.RowSet;

public class DM8Dialect extends CommonRdbDialect {

	@Override
	public String addColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
		// The whole column list goes inside one parenthesised ADD COLUMN clause. For example, two
		// columns give "alter table s.t add column (\na INT,\nb varchar(20))".
		String sql = String.format("alter table %s.%s add column (\n%s)", schema,
				bracketColumnSetMetadata.getName(), sbuf);
		return sql;
	}

	@Override
	public String dropColumn(String schema, String tableName,
			List<String> columns) {
		// Changes the caller's list in place, so after the call each element carries the prefix.
		// For example, [a, b] is joined as " DROP COLUMN a, DROP COLUMN b".
		for (int i = 0; i < columns.size(); i++) {
			columns.set(i, " DROP COLUMN " + columns.get(i));
		}
		String sql = String.format("alter table %s.%s %s", schema,
				tableName, StringUtils.join(columns, ","));
		return sql;
	}

	/**
	 * Uses only the name and the sized type from the protected alterColumn overload. Nullability
	 * and the default are set separately by alterColumnNullable and alterColumnDefaultValue.
	 */
	public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
		String sql = String.format("alter table %s.%s MODIFY %s", schema,
			 tableName, alterColumn(column));
		return sql;
	}

	@Override
	public String modifyColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
		String sql = String.format(
				"\nalter table %s.%s modify column (\n%s)", schema,
				bracketColumnSetMetadata.getName(), sbuf);
		return sql;
	}

	public String createView(String schema, String viewName, String viewSql) {
		String sql = String.format("create view %s.%s as %s", schema, viewName, viewSql);
		return sql;
	}

	public String alterView(String schema, String viewName, String viewSql) {
		// Unlike createView, this replaces an existing view definition instead of needing the name
		// to be free.
		String sql = String.format("CREATE OR REPLACE VIEW %s.%s as %s", schema, viewName, viewSql);
		return sql;
	}

	@Override
	public String selectViewData(String schema, String viewName) {
		String sql = String.format("select * from %s.%s", schema, viewName);
		return sql;
	}

	@Override
	public String dropView(String schema, String viewName) {
		String sql = String.format("drop view %s.%s", schema, viewName);
		return sql;
	}

	@Override
	public String getCreateTableSql(String schema,
			BracketColumnSetMetadata tableMetadata) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(buildColumns(tableMetadata.getColumns()));
		String sql = String.format("CREATE TABLE %s.%s (\n%s)", schema,
				tableMetadata.getName(), sbuf);
		return sql;
	}

	@Override
	public String getTableSql(String schema, String tableName) {
		// The condition 1=2 is never true, so the query returns no rows but still shows the
		// table's column layout.
		String sql = String.format("select * from %s.%s where 1=2", schema, tableName);
		return sql;
	}

	@Override
	public String showIndex(String schema, String tableName) {
		// The arguments are passed with tableName first, to match the order of the placeholders:
		// TABLE_NAME, then TABLE_OWNER.
		String sql = String.format("select * from user_indexes where TABLE_NAME='%s' and TABLE_OWNER ='%s'", tableName, schema);
		return sql;
	}

	public String indexColumns(String schema, String tableName,
			String indexName) {
		// Reads from the DBA_IND_COLUMNS catalog view, filtered on owner, table and index. The
		// rows are meant for the handler returned by indexColumnsHandler.
		String sql = String.format("SELECT * from DBA_IND_COLUMNS WHERE TABLE_OWNER='%s' and TABLE_NAME ='%s' and INDEX_NAME='%s'",schema,tableName,indexName);
		return sql;
	}

	public ResultSetHandler<List<String>> indexColumnsHandler() {
		ResultSetHandler<List<String>> columnSetResultSetHandler = new DM8IndexColumnsHandler();
		return columnSetResultSetHandler;
	}

	@Override
	public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
		// The raw cast lets the shared ColumnSetResultSetHandler be returned under this generic
		// result type.
		ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = (ResultSetHandler) new ColumnSetResultSetHandler();
		return columnSetResultSetHandler;
	}

	@Override
	public ResultSetHandler<RowSet> getQueryDataHandler() {
		return null;
	}

	@Override
	public ResultSetHandler<List<String>> showDatabasesHandler() {
		ResultSetHandler<List<String>> dataBasesHandler = new DM8SchemaHandler();
		return dataBasesHandler;
	}

	@Override
	public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
		ResultSetHandler resultSetHandler = new DM8ViewSetResultSetHandler();
		return resultSetHandler;
	}

	@Override
	public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
		ResultSetHandler<List<IndexEntity>> resultSetHandler = new DM8IndexResultSetHandler();
		return resultSetHandler;
	}

	@Override
	public String getDropTableSql(String schema, String tableName) {
		// With "if exists", dropping a table that is not there is not an error.
		String sql = String.format("drop table if exists %s.%s", schema, tableName);
		return sql;
	}

	@Override
	public String showViews(String schema) {
		// Selects only the view name and its definition text, for views owned by the given schema.
		String sql = String.format("select view_name,text from all_views where owner='%s'", schema);
		return sql;
	}

	@Override
	public String getDropIndexSql(String schema, String tableName, String indexName) {
		String sql = String.format("DROP INDEX IF EXISTS %s.%s", schema, indexName);
		return sql;
	}

	@Override
	public String addIndex(String schema, String tableName, String indexType, String indexName, List<String> columnList) {
		// NORMAL becomes an empty keyword, which gives a plain index. For example, NORMAL, idx,
		// [a,b] gives "create  index idx on s.t(a,b) ". Any other type, such as UNIQUE, is put in
		// before "index" as written.
		if ("NORMAL".equalsIgnoreCase(indexType)) {
			indexType = "";
		}
		String columns = StringUtils.join(columnList, ",");
		String sql = String.format("create %s index %s on %s.%s(%s) ", indexType, indexName, schema, tableName, columns);
		return sql;
	}

	@Override
	public String addPrimaryKey(String schema, String tableName, List<String> columns) {
		String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY(%s)", schema, tableName, StringUtils.join(columns, ","));
		return  sql;
	}

	@Override
	public String dropPrimaryKey(String schema, String tableName) {
		String sql = String.format("ALTER TABLE %s.%s DROP PRIMARY KEY", schema, tableName);
		return sql;
	}

	@Override
	public String addForeignKey(String schema, String tableName, List<String> column, String foreignDb, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
		// The constraint name comes from the inherited random helper with the prefix "fk". The ON
		// DELETE and ON UPDATE clauses are added only when their argument is non-empty.
		String sql = String.format("ALTER TABLE %s.%s ADD constraint %s FOREIGN KEY (%s) REFERENCES %s.%s (%s)", schema, tableName, random("fk"), StringUtils.join(column, ","), foreignDb,  foreignTableName, StringUtils.join(foreignColumn, ","));
		if (StringUtils.isNotEmpty(onDelete)) {
			sql = sql + " ON DELETE " + onDelete;
		}
		if (StringUtils.isNotEmpty(onUpdate)) {
			sql = sql + " ON UPDATE " + onUpdate;
		}
		return sql;
	}

	@Override
	public String dropForeignKey(String schema, String tableName, String foreignKeyName) {
		String sql = String.format("ALTER TABLE %s.%s DROP CONSTRAINT %s",schema, tableName, foreignKeyName);
		return sql;
	}

	@Override
	public String showSchemas() {
		// Only owners that appear in dba_objects are listed, so a schema that owns no objects does
		// not appear.
		String sql = "select distinct owner from dba_objects";
		return sql;
	}

	public String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
		StringBuffer sbuf = new StringBuffer();
		// The counter puts ",\n" before every column except the first. An empty list gives an
		// empty string.
		int i = 0;
		for(BracketColumnMetadata columnMetadata : columnMetadatas) {
			if (i++ > 0)
				sbuf.append(",\n");

			sbuf.append(buildColumn(columnMetadata));
		}
		return sbuf.toString();
	}

	/**
	 * 创建字段的
	 * @param columnMetadata 列数据的
	 * @return 返回列的构建语句
	 */
	protected String buildColumn(BracketColumnMetadata columnMetadata) {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(columnMetadata.getName());
		sbuf.append(" ");

		Integer i = columnMetadata.getPrecision();
		// When precision or scale is null it stays -1, so the size checks below treat it as
		// absent.
		int precision = -1, scale = -1;

		if (i != null) {
			precision = i;
		}

		i = columnMetadata.getScale();
		if (i != null) {
			scale = i;
		}

		String type = columnMetadata.getOriginalType();
		// The size is added only when precision is above 0 and the type is not exactly "DATETIME"
		// (the match is case-sensitive). For example, DECIMAL 10/2 gives DECIMAL(10,2), VARCHAR 20
		// with a null scale gives VARCHAR(20), and DATETIME 6 stays DATETIME.
		if (!"DATETIME".equals(type) && precision > 0) {
			type = type + "(" + precision;
			if (scale > 0)
				type = type + "," + scale;
			type = type + ")";
		}

		sbuf.append(type);



		// A nullable column gets no NULL clause; only non-nullable columns are marked.
		if (!columnMetadata.isNullable()) {
			sbuf.append(" NOT NULL");
		}

		// 设置默认值的部分的
		Serializable dv = columnMetadata.getDefaultValue();
		// A null default, or one that prints as an empty string, adds no DEFAULT clause. Otherwise
		// the value goes through the inherited customTrim with the single-quote character.
		if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
			dv = customTrim(dv.toString(), '\'');

			sbuf.append(" DEFAULT ");

			// Both branches write the value between single quotes, so a numeric default such as 0
			// comes out as DEFAULT '0'.
			if (columnMetadata.getOriginalType().equals("varchar")) {// 如果类型varchar需要单引号括住
				sbuf.append('\'')
					.append(dv)
					.append('\'');
			} else {
				sbuf.append("'");
				sbuf.append(dv);
				sbuf.append("'");
			}
		}

		return sbuf.toString();
	}

	/**
	 * 创建字段的
	 * @param columnMetadata 列数据的
	 * @return 返回列的构建语句
	 */
	protected String alterColumn(BracketColumnMetadata columnMetadata) {
		// Uses the same type sizing as buildColumn but adds no NOT NULL or DEFAULT. The public
		// alterColumn puts this result after MODIFY.
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(columnMetadata.getName());
		sbuf.append(" ");

		Integer i = columnMetadata.getPrecision();
		int precision = -1, scale = -1;

		if (i != null) {
			precision = i;
		}

		i = columnMetadata.getScale();
		if (i != null) {
			scale = i;
		}

		String type = columnMetadata.getOriginalType();
		if (!"DATETIME".equals(type) && precision > 0) {
			type = type + "(" + precision;
			if (scale > 0)
				type = type + "," + scale;
			type = type + ")";
		}

		sbuf.append(type);

		return sbuf.toString();
	}

	protected String alterColumnDefaultValue(String schema, String tableName, BracketColumnMetadata columnMetadata) {
		StringBuffer sbuf = new StringBuffer();

		// 设置默认值的部分的
		Serializable dv = columnMetadata.getDefaultValue();
		// A null or empty default produces DROP DEFAULT. Otherwise the quoted value is set. For
		// example, a default of 0 on column c gives "alter table s.t ALTER c  SET DEFAULT '0'".
		if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
			dv = customTrim(dv.toString(), '\'');

			sbuf.append(" SET DEFAULT ");

			if (columnMetadata.getOriginalType().equals("varchar")) {// 如果类型varchar需要单引号括住
				sbuf.append('\'')
					.append(dv)
					.append('\'');
			} else {
				sbuf.append("'");
				sbuf.append(dv);
				sbuf.append("'");
			}
		} else {
			sbuf.append(" DROP DEFAULT");
		}

		String sql = String.format("alter table %s.%s ALTER %s %s", schema, tableName, columnMetadata.getName(), sbuf);
		return sql;
	}

	protected String alterColumnNullable(String schema, String tableName, BracketColumnMetadata columnMetadata) {
		String nullable;
		// For example, a nullable column c gives "alter table s.t ALTER c SET  NULL", and a
		// non-nullable one gives "SET  NOT NULL".
		if (columnMetadata.isNullable()) {
			nullable = " NULL";
		} else {
			nullable = " NOT NULL";
		}
		String sql = String.format("alter table %s.%s ALTER %s SET %s", schema, tableName, columnMetadata.getName(), nullable);
		return sql;
	}

	protected String buildPrimaryKey(List<String> keySequence) {
		String key = StringUtils.join(keySequence, ",");

		// Joins the key columns in sequence order. For example, [id, ver] gives "PRIMARY KEY
		// (id,ver) DISABLE NOVALIDATE RELY" followed by a newline.
		return String.format("PRIMARY KEY (%s) DISABLE NOVALIDATE RELY\n", key);
	}
}
