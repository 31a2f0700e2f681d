/*
 * Builds Doris SQL text for schema management and hands out the result-set handlers that turn
 * Doris output into framework objects. Statement methods only format strings, inserting schema,
 * table, view and column names exactly as given; only create and alter view put backquotes around
 * the view name. Table creation and column additions both go through buildColumns, which joins the
 * definitions made by buildColumn, so changing how buildColumn renders types, nullability or
 * defaults affects both. Every handler method returns a new instance on each call.
 */
package org.gardavan.brackets.doris;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ColumnSetResultSetHandler;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;

public class DorisDialect extends CommonRdbDialect {

    public DorisDialect() {
    }

    /**
     * All column definitions go inside one parenthesised list after ADD COLUMN, so several columns
     * are added in a single statement.
     */
    public String addColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
        String sql = String.format("alter table %s.%s add column (\n%s)", schema, bracketColumnSetMetadata.getName(), sbuf);
        return sql;
    }

    /**
     * Each entry of the passed list is replaced in place by its ' DROP COLUMN name' clause, so the
     * list must be modifiable and holds the clauses afterwards; [a, b] gives 'alter table s.t
     * DROP COLUMN a, DROP COLUMN b'.
     */
    public String dropColumn(String schema, String tableName, List<String> columns) {
        for (int i = 0; i < columns.size(); i++) {
            columns.set(i, " DROP COLUMN " + columns.get(i));
        }
        String sql = String.format("alter table %s.%s %s", schema, tableName, StringUtils.join(columns, ","));
        return sql;
    }

    public String createView(String schema, String viewName, String viewSql) {
        String sql = String.format("create view %s.`%s` as %s", schema, viewName, viewSql);
        return sql;
    }

    public String alterView(String schema, String viewName, String viewSql) {
        String sql = String.format("alter view %s.`%s` as %s", schema, viewName, viewSql);
        return sql;

    }

    public String selectViewData(String schema, String viewName) {
        String sql = String.format("select * from %s.%s", schema, viewName);
        return sql;
    }

    public String dropView(String schema, String viewName) {
        String sql = String.format("drop view %s.%s", schema, viewName);
        return sql;
    }

    /**
     * The full definition from buildColumn follows MODIFY COLUMN, so type, nullability and default
     * are all restated, not only the part that changed.
     */
    public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
        String sql = String.format("alter table %s.%s   MODIFY COLUMN %s", schema, tableName, buildColumn(column));
        return sql;
    }

    public String getCreateTableSql(String dbName, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        String sql = String.format("CREATE TABLE %s.%s (\n%s)", dbName, tableMetadata.getName(), sbuf);
        // The first column becomes the hash distribution key, so column order decides the key and
        // an empty column list makes get(0) throw.
        sql += String.format(" DISTRIBUTED BY HASH (%s)", tableMetadata.getColumns().get(0).getName());
        sql += String.format(" PROPERTIES ( \"replication_num\" = \"1\" )");
        return sql;
    }

    public String getTableSql(String schema, String tableName) {
        // The always-false condition returns no rows, so the query yields only the table's
        // result-set column metadata.
        String sql = String.format("select * from %s.%s where 1=2", schema, tableName);
        return sql;
    }

    public String showIndex(String schema, String tableName) {
        String sql = String.format("SHOW INDEX FROM %s.%s", schema, tableName);
        return sql;
    }

    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = (ResultSetHandler) new ColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    public ResultSetHandler<String> viewDetailHandler() {
        ResultSetHandler<String> columnSetResultSetHandler = new DorisViewDetailSetHandler();
        return columnSetResultSetHandler;
    }

    public ResultSetHandler<List<String>> showDatabasesHandler() {
        ResultSetHandler<List<String>> dataBasesHandler = (ResultSetHandler) new SchemaHandler();
        return dataBasesHandler;
    }

    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        ResultSetHandler resultSetHandler = new DorisViewSetResultSetHandler();
        return resultSetHandler;
    }

    public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
        ResultSetHandler resultSetHandler = new DorisIndexResultSetHandler();
        return resultSetHandler;
    }

    public String getDropTableSql(String schema, String tableName) {
        String sql = String.format("drop table if exists %s.%s", schema, tableName);
        return sql;
    }

    @Override
    public String showViews(String schema) {
        // Here, unlike the other statements, the schema is compared as a single-quoted string
        // literal against TABLE_SCHEMA, and the text ends with a semicolon.
        String sql = String.format("select TABLE_NAME from information_schema.views where TABLE_SCHEMA ='%s';", schema);
        return sql;
    }

    public String showCreateTable(String schema, String tableName) {
        String sql = String.format("show create table %s.%s", schema, tableName);
        return sql;
    }

    public ResultSetHandler<PrimaryKeyEntity> uniqueHandler() {
        ResultSetHandler<PrimaryKeyEntity> columnSetResultSetHandler = new DorisUniqueKeyHandler();
        return columnSetResultSetHandler;
    }

    public String getDropIndexSql(String schema, String tableName, String indexName) {
        // IF EXISTS keeps the statement from failing when the index is absent; the index name
        // comes before the qualified table.
        String sql = String.format("DROP INDEX IF EXISTS %s ON %s.%s", indexName, schema, tableName);
        return sql;
    }

    public String addIndex(String schema, String tableName, String indexType, String indexName, List<String> columnsList) {
        String columns = StringUtils.join(columnsList, ",");
        // Always builds a bitmap index over the comma-joined columns, so [a, b] gives '(a,b)'.
        String sql = String.format("CREATE INDEX %s ON %s.%s (%s) USING BITMAP", indexName, schema, tableName, columns);
        return sql;
    }

    public String showSchemas() {
        String sql = "show databases;";
        return sql;
    }

    /**
     * The counter puts a comma and newline only between entries; an empty list yields an empty
     * string.
     */
    public String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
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
        // Missing precision or scale becomes -1, so the positive checks below skip it just as they
        // skip zero.
        int precision = -1;
        int scale = -1;
        if (i != null) {
            precision = i.intValue();
        }
        i = columnMetadata.getScale();
        if (i != null) {
            scale = i.intValue();
        }
        String type = columnMetadata.getOriginalType();
        // The size suffix is added only for positive precision and never to a type spelled exactly
        // DATETIME; DECIMAL with precision 10 and scale 2 gives DECIMAL(10,2), varchar with
        // precision 20 and scale 0 gives varchar(20).
        if (!"DATETIME".equals(type) && precision > 0) {
            type += "(" + precision;
            if (scale > 0) {
                type += "," + scale;
            }
            type += ")";
        }
        sbuf.append(type);

        // Nullable columns render as ' NULL ' and others as ' NOT NULL ', leaving a trailing space
        // before any default.
        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT");
        }
        sbuf.append(" NULL ");

        Serializable dv = columnMetadata.getDefaultValue();
        // A default is written only when its string form is non-empty, and it is wrapped in single
        // quotes whatever the column type.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            sbuf.append(" DEFAULT ");
            if (columnMetadata.getOriginalType().equals("varchar")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        } else if ("varchar".equals(columnMetadata.getOriginalType())) {
            sbuf.append(" DEFAULT ''");
        }
        return sbuf.toString();
    }


    /**
     * ['id', 'dt'] gives ' UNIQUE KEY(id,dt) ' followed by a newline.
     */
    protected String buildPrimaryKey(List<String> keySequence) {
        String key = StringUtils.join(keySequence, ",");
        return String.format(" UNIQUE KEY(%s) \n", key);
    }


}
