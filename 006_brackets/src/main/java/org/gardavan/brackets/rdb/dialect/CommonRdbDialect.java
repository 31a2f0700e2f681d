/*
 * Builds SQL text for schema changes, views, indexes and keys in MySQL-style syntax
 * (backtick-quoted view names, SHOW DATABASES, information_schema lookups). It also hands out the
 * result-set handlers that parse the matching query results. Identifiers and values are inserted
 * with String.format exactly as given, so callers must supply names already valid for the target
 * database. Column definitions for create, add and modify all go through buildColumns and
 * buildColumn, so a change there affects all three.
 */
package org.gardavan.brackets.rdb.dialect;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ColumnSetResultSetHandler;
import org.gardavan.brackets.rdb.handler.IndexResultSetHandler;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.brackets.rdb.handler.ViewSetResultSetHandler;
import org.gardavan.datax.sd.RowSet;

public class CommonRdbDialect implements RdbDialect {


    /**
     * Returns five characters drawn from the 62 letters and digits, followed by the suffix;
     * random("_v") might give "aZ3kQ_v". A new Random is created on each call.
     */
    protected String random(String suffix) {
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random generator = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            int number = generator.nextInt(characters.length());
            char charAt = characters.charAt(number);
            sb.append(charAt);
        }
        return sb + suffix;
    }

    @Override
    public String addColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
        // Produces text such as "alter table db.t add column (\nage INT NOT NULL)". The table name
        // comes from the metadata and the column list from buildColumns.
        String sql = String.format("alter table %s.%s add column (\n%s)"
                , dbName
                ,bracketColumnSetMetadata.getName()
                ,sbuf);
        return sql;
    }

    @Override
    public String dropColumn(String dbName, String tableName, List<String> columns) {
        // Rewrites the caller's list in place, so afterwards it holds the " DROP COLUMN x"
        // strings, and an unmodifiable list throws. ["a","b"] gives "alter table db.t  DROP COLUMN
        // a, DROP COLUMN b".
        for (int i = 0; i < columns.size(); i++) {
            columns.set(i, " DROP COLUMN " + columns.get(i));
        }
        String sql = String.format("alter table %s.%s %s"
                , dbName
                , tableName
                , StringUtils.join(columns, ","));
        return sql;
    }

    @Override
    public String modifyColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
        // Renders columns the same way as addColumn, but uses modify column and starts with a
        // newline.
        String sql = String.format("\nalter table %s.%s modify column (\n%s)"
                , dbName
                , bracketColumnSetMetadata.getName()
                , sbuf);
        return sql;
    }

    @Override
    public String createOrReplaceView(String schema, String viewName, String viewSql) {
        // Only the view name is backtick-quoted; the schema and the view body are inserted
        // verbatim.
        String sql = String.format("create or replace view %s.`%s` as %s", schema, viewName, viewSql);
        return sql;
    }

    @Override
    public String selectViewData(String dbName, String viewName) {
        String sql = String.format("select * from %s.%s", dbName, viewName);
        return sql;
    }

    @Override
    public String dropView(String dbName, String viewName) {
        String sql = String.format("drop view %s.%s", dbName, viewName);
        return sql;
    }

    @Override
    public String getCreateTableSql(String dbName, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        String sql = String.format("CREATE TABLE %s.%s (\n%s)"
                , dbName
                , tableMetadata.getName()
                , sbuf);
        return sql;
    }

    @Override
    public String getTableSql(String dbName, String tableName) {
        // The always-false condition returns no rows, so the result is useful only for its column
        // layout.
        String sql = String.format("select * from %s.%s where 1=2"
                , dbName
                , tableName);
        return sql;
    }

    @Override
    public String showIndex(String dbName, String tableName) {
        // Names are embedded in single quotes, and the PRIMARY index is excluded, so only
        // secondary indexes are listed.
        String sql = String.format("select * from information_schema.STATISTICS where TABLE_SCHEMA = '%s' and TABLE_NAME = '%s' and INDEX_NAME != 'PRIMARY';", dbName, tableName);
        return sql;
    }

    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = new ColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    @Override
    public ResultSetHandler<RowSet> getQueryDataHandler() {
        // This dialect provides no query-data handler, so callers receive null.
        return null;
    }

    @Override
    public ResultSetHandler<List<String>> showDatabasesHandler() {
        ResultSetHandler<List<String>> dataBasesHandler = new SchemaHandler();
        return dataBasesHandler;
    }

    @Override
    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        // The raw type lets the handler be returned as the declared generic type without a cast.
        ResultSetHandler resultSetHandler = new ViewSetResultSetHandler();
        return resultSetHandler;
    }

    @Override
    public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
        ResultSetHandler resultSetHandler = new IndexResultSetHandler();
        return resultSetHandler;
    }

    @Override
    public String getDropTableSql(String dbName, String tableName) {
        // "if exists" keeps the statement from failing when the table is absent.
        String sql = String.format("drop table if exists %s.%s"
                , dbName
                , tableName);
        return sql;
    }

    @Override
    public String showViews(String schema) {
        String sql = String.format("select TABLE_SCHEMA , TABLE_NAME , VIEW_DEFINITION from information_schema.views where TABLE_SCHEMA ='%s';", schema);
        return sql;
    }

    @Override
    public String getDropIndexSql(String dbName, String tableName, String indexName) {
        // Produces, for example, "DROP INDEX IF EXISTS idx_a ON db.t".
        String sql = String.format("DROP INDEX IF EXISTS %s ON %s.%s", indexName, dbName, tableName);
        return sql;
    }

    @Override
    public String addIndex(String dbName, String tableName, String indexType, String indexName, List<String> columnList) {
        String columns = StringUtils.join(columnList, ",");
        // Columns are joined with commas, so ["a","b"] with the name idx gives "alter table db.t
        // add index idx(a,b)".
        String sql = String.format("alter table %s.%s add index %s(%s)",
                dbName, tableName, indexName, columns);
        return sql;
    }

    @Override
    public String addPrimaryKey(String dbName, String tableName, List<String> columns) {
        String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY(%s)", dbName, tableName, StringUtils.join(columns, ","));
        return sql;
    }

    @Override
    public String dropPrimaryKey(String dbName, String tableName) {
        String sql = String.format("ALTER TABLE %s.%s DROP PRIMARY KEY", dbName, tableName);
        return sql;
    }

    @Override
    public String addForeignKey(String dbName, String tableName, List<String> column, String foreignDb, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
        // Actions are appended after REFERENCES, update before delete. onDelete "CASCADE" and
        // onUpdate "RESTRICT" give "... REFERENCES db2.p(id)  on UPDATE RESTRICT on DELETE
        // CASCADE", and null or empty actions are left out.
        String sql = String.format("ALTER TABLE %s.%s ADD FOREIGN KEY (%s) REFERENCES %s.%s(%s) ", dbName, tableName, StringUtils.join(column, ","), foreignDb, foreignTableName, StringUtils.join(foreignColumn, ","));

        if (StringUtils.isNotEmpty(onUpdate)) {
            sql += " on UPDATE " + onUpdate;
        }
        if (StringUtils.isNotEmpty(onDelete)) {
            sql += " on DELETE " + onDelete;
        }
        return sql;
    }


    @Override
    public String dropForeignKey(String dbName, String tableName, String foreignKeyName) {
        String sql = String.format("alter table %s.%s drop foreign key %s", dbName, tableName, foreignKeyName);
        return sql;
    }

    @Override
    public String showSchemas() {
        String sql = "show databases;";
        return sql;
    }

    /**
     * Joins column definitions with ",\n"; an empty list yields an empty string.
     */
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
        // A missing precision or scale defaults to -1, so the checks below treat it as absent.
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
        // A size suffix is added only when precision is positive and the type is not exactly
        // "DATETIME". DECIMAL with 10 and 2 gives "DECIMAL(10,2)", and VARCHAR with 255 and scale
        // 0 gives "VARCHAR(255)".
        if (!"DATETIME".equals(type) && precision > 0) {
            type += "(" + precision;
            if (scale > 0) {
                type += "," + scale;
            }

            type += ")";
        }
        sbuf.append(type);
        Serializable dv = columnMetadata.getDefaultValue();
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            // The default value must be a String here. Surrounding single quotes are stripped so
            // they are not doubled, and both branches below wrap it in single quotes again, so
            // "'abc'" becomes DEFAULT 'abc'.
            dv = customTrim((String) dv, '\'');
            StringUtils.trim("'");
            sbuf.append(" DEFAULT ");
            if (columnMetadata.getOriginalType().toLowerCase(Locale.ROOT).equals("varchar")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        }

        // Columns that are not nullable get NOT NULL after any default.
        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }

        return sbuf.toString();
    }

    protected String buildPrimaryKey(List<String> keySequence) {
        String key = StringUtils.join(keySequence, ",");
        return String.format("PRIMARY KEY (%s)", key);
    }

    /**
     * Removes every leading and trailing c, so "''x''" with '\'' gives "x". Null gives "", a
     * string made only of c gives "", and the same instance is returned when nothing is stripped.
     */
    public static String customTrim(String str, char c) {
        if (str == null) {
            return "";
        }

        char[] chars = str.toCharArray();
        int len = chars.length;
        int st = 0;

        while ((st < len) && (chars[st] == c)) {
            st++;
        }
        while ((st < len) && (chars[len - 1] == c)) {
            len--;
        }

        return (((st > 0) || (len < (chars.length))) ? str.substring(st, len) : str);
    }

    protected static final String INDEX_NAME = "name";
    protected static final String INDEX_UNIQUE = "unique";
}
