/*
 * Produces DB2 SQL text and the result-set handlers that read it back; nothing here runs SQL. DDL
 * methods for tables, columns, views, indexes, keys and schemas only format strings. Catalog
 * queries pair with handlers: getTableSql with columnSetMetadataResultHandler, showIndex with
 * indexResultHandler, showForeignKey with foreignHandler, showPrimaryKey with primaryKeyHandler,
 * getView with viewResultHandler and showSchemas with showDatabasesHandler. Schema, table and
 * column names are inserted verbatim, unquoted and unescaped, so callers pass them exactly as DB2
 * should read them.
 */
package org.gardavan.brackets.db2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.datax.sd.RowSet;

/**
 * DB2方言
 *
 */
public class DB2Dialect extends CommonRdbDialect {

    /**
     * Appends one " add column" clause per column with no commas between them; e.g. columns A int
     * and B int on S.T give "alter table S.T add column \nA int add column \nB int", each
     * definition coming from buildColumn.
     */
    @Override
    public String addColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
            sbuf.append(" add column \n").append(buildColumn(column));
        }
        String sql = String.format("alter table %s.%s%s",
                schema,
                bracketColumnSetMetadata.getName(),
                sbuf);
        return sql;
    }

    /**
     * Rewrites each element of the caller's list in place, so the passed list changes and must be
     * mutable (an immutable list throws UnsupportedOperationException); e.g. [A, B] on S.T gives
     * "alter table S.T  DROP COLUMN A, DROP COLUMN B".
     */
    @Override
    public String dropColumn(String schema, String tableName, List<String> columns) {
        for (int i=0;i<columns.size();i++) {
            columns.set(i, " DROP COLUMN "+columns.get(i));
        }
        String sql = String.format("alter table %s.%s %s",
                schema,
                tableName,
                StringUtils.join(columns, ","));
        return sql;
    }

    /**
     * Changes one column's type through buildAlterColumn; e.g. column c, varchar, precision 20
     * gives "ALTER TABLE S.T ALTER COLUMN c  SET DATA TYPE varchar(20)". Nullability and default
     * are changed separately by alterNotNull and alterDefaultValue.
     */
    public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
        String sql = String.format("ALTER TABLE %s.%s ALTER COLUMN %s",
                schema,
                tableName,
                buildAlterColumn(column));
        return sql;
    }

    /**
     * Like alterColumn but for every column of the metadata in one statement, each clause on its
     * own line; dbName fills the schema slot and the table name comes from the metadata.
     */
    @Override
    public String modifyColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
            sbuf.append("\nalter column ").append(buildAlterColumn(column));
        }
        String sql = String.format("\nalter table %s.%s%s",
                dbName,
                bracketColumnSetMetadata.getName(),
                sbuf);
        return sql;
    }

    @Override
    public String createOrReplaceView(String schema, String viewName, String viewSql) {
        String sql = String.format("create or replace view %s.%s as %s",
                schema,
                viewName,
                viewSql);
        return sql;
    }

    /**
     * Paired with getView, whose query selects only the TEXT column of syscat.views for one view.
     */
    public ResultSetHandler<String> viewResultHandler() {
        ResultSetHandler resultSetHandler = new DB2ViewResultSetHandler();
        return resultSetHandler;
    }

    public String getView(String schema, String viewName) {
        String sql = String.format("SELECT TEXT FROM syscat.views WHERE viewschema='%s' AND viewname='%s'",
                schema,
                viewName);
        return sql;
    }

    /**
     * Caps the preview at 1000 rows with a limit clause on a select of every column.
     */
    @Override
    public String selectViewData(String schema, String viewName) {
        String sql = String.format("select * from %s.%s limit 1000",
                schema,
                viewName);
        return sql;
    }

    @Override
    public String dropView(String schema, String viewName) {
        String sql = String.format("drop view %s.%s",
                schema,
                viewName);
        return sql;
    }

    /**
     * Column definitions come from buildColumns, one per line and comma-separated; no primary-key
     * clause is added here.
     */
    @Override
    public String getCreateTableSql(String schema, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        String sql = String.format("CREATE TABLE %s.%s (\n%s)",
                schema,
                (tableMetadata.getName()),
                sbuf);
        return sql;
    }

    /**
     * TBcreator stands for the schema; both filters are exact string comparisons, and the rows are
     * parsed by DB2ColumnSetResultSetHandler.
     */
    @Override
    public String getTableSql(String schema, String tableName) {
        String sql = String.format("SELECT * FROM SYSIBM.SYSCOLUMNS where TBcreator ='%s' and TBNAME ='%s'",
                schema,
                tableName);
        return sql;
    }

    /**
     * Each row is one index of the table, parsed by DB2IndexResultSetHandler via
     * indexResultHandler.
     */
    @Override
    public String showIndex(String schema, String tableName) {
        String sql = String.format("select * from sysibm.sysindexes  where TBcreator ='%s' and TBNAME ='%s'",
                schema,
                tableName);
        return sql;
    }

    public String indexColumns(String oid, String indnatts) {
        String sql = String.format("SELECT pg_get_indexdef(%s, %s, true)",
                oid,
                indnatts);
        return sql;
    }

    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = new DB2ColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    @Override
    public ResultSetHandler<RowSet> getQueryDataHandler() {
        return null;
    }

    /**
     * Pairs with showSchemas; the SchemaHandler is cast through a raw type to the List<String>
     * handler type that DB2Source expects.
     */
    @Override
    public ResultSetHandler<List<String>> showDatabasesHandler() {
        ResultSetHandler<List<String>> dataBasesHandler = (ResultSetHandler) new SchemaHandler();
        return dataBasesHandler;
    }

    @Override
    public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
        ResultSetHandler resultSetHandler = new DB2IndexResultSetHandler();
        return resultSetHandler;
    }

    /**
     * Pairs with showPrimaryKey, whose rows are the key columns of the table's constraint of type
     * 'P'.
     */
    public ResultSetHandler<PrimaryKeyEntity> primaryKeyHandler() {
        ResultSetHandler resultSetHandler = new DB2PrimaryKeyResultSetHandler();
        return resultSetHandler;
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        String sql = String.format("drop table %s.%s",
                schema,
                tableName);
        return sql;
    }

    @Override
    public String showViews(String schema) {
        String sql = String.format("SELECT * FROM syscat.views WHERE viewschema='%s'",
                schema);
        return sql;
    }

    @Override
    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        ResultSetHandler resultSetHandler = new DB2ViewSetResultSetHandler();
        return resultSetHandler;
    }

    /**
     * Takes no schema or table, so the index name must already be given as DB2 should resolve it,
     * qualified if needed.
     */
    public String getDropIndexSql(String indexName) {
        String sql = String.format("DROP INDEX %s",
                indexName);
        return sql;
    }

    /**
     * Create index
     * CREATE [UNIQUE] INDEX index_name ON schema.tb_name (col_name,...)
     */
    @Override
    public String addIndex(String schema, String tableName,String indexType, String indexName, List<String> columnList) {
        // Only the exact, case-sensitive "UNIQUE" is kept; anything else, including "unique" or
        // null, becomes empty, e.g. type "BTREE", name idx, columns [A, B] give "create  index idx
        // on S.T (A,B)".
        String columns = StringUtils.join(columnList, ",");
        if (!"UNIQUE".equals(indexType)) {
            indexType = "";
        }
        String sql = String.format("create %s index %s on %s.%s (%s)",
                indexType,
                indexName,
                schema,
                tableName,
                columns);
        return sql;
    }

    @Override
    public String addPrimaryKey(String schema, String tableName, List<String> columns) {
        String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY (%s)",
                schema,
                tableName,
                StringUtils.join(columns, ","));
        return sql;
    }

    /**
     * Schema and table are each formatted twice, once for the outer key-column filter and once for
     * the subquery that picks the table's primary-key constraint (TYPE 'P'), which must yield at
     * most one row for the = comparison.
     */
    public String showPrimaryKey(String schema, String tableName) {
        String sql = String.format("SELECT * FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA='%s' AND TABNAME='%s' AND CONSTNAME = " +
                        "(SELECT CONSTNAME FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' AND TABNAME='%s' AND TYPE = 'P')",
                schema,
                tableName,
                schema,
                tableName);
        return sql;
    }

    @Override
    public String dropPrimaryKey(String schema, String tableName) {
        String sql = String.format("alter table %s.%s drop primary key",
                schema,
                tableName);
        return sql;
    }

    public String addSchema(String name, String owner) {
        String sql = String.format("create schema %s",
                name);
        return sql;
    }

    public String dropSchema(String name) {
        // The restrict option makes DB2 refuse to drop a schema that still contains objects.
        String sql = String.format("drop schema %s restrict",
                name);
        return sql;
    }

    /**
     * 添加外键，外键名随机生成
     */
    @Override
    public String addForeignKey(String schema, String tableName, List<String> column, String foreignSchema, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
        String fkName = random("fk");
        String sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s.%s (%s)",
                schema,
                tableName,
                fkName,
                StringUtils.join(column, ","),
                foreignSchema,
                foreignTableName,
                StringUtils.join(foreignColumn, ","));

        // Each referential action is appended only when non-empty and verbatim, e.g. onDelete
        // "CASCADE" adds " ON DELETE CASCADE"; referenced columns pair positionally with the local
        // columns in the order given.
        if (StringUtils.isNotEmpty(onDelete)) {
            sql = sql + " ON DELETE " + onDelete;
        }
        if (StringUtils.isNotEmpty(onUpdate)) {
            sql = sql + " ON UPDATE " + onUpdate;
        }
        return sql;
    }

    /**
     * Rows are parsed by DB2ForeignKeyResultSetHandler, returned by foreignHandler.
     */
    public String showForeignKey(String schema, String tableName) {
        String sql = String.format("select * from syscat.references where TABSCHEMA = '%s' and TABNAME = '%s'",
                schema,
                tableName);
        return sql;
    }

    public ResultSetHandler<List<RestraintEntity>> foreignHandler() {
        ResultSetHandler<List<RestraintEntity>> keysHandler = new DB2ForeignKeyResultSetHandler();
        return keysHandler;
    }

    @Override
    public String dropForeignKey(String schema, String tableName, String foreignKeyName) {
        String sql = String.format("alter table %s.%s drop foreign key %s",
                schema,
                tableName,
                foreignKeyName);
        return sql;
    }

    @Override
    public String showSchemas() {
        // Lists every schema whose definer is not SYSIBM; DB2Source trims each returned name.
        String sql = "select SCHEMANAME from syscat.SCHEMATA where DEFINER != 'SYSIBM'";
        return sql;
    }

    /**
     * Puts ",\n" between definitions but nothing before the first or after the last, so an empty
     * list gives "" and [A int, B int] gives "A int,\nB int".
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

    /**
     * 修改字段类型的sql的构造
     */
    protected String buildAlterColumn(BracketColumnMetadata columnMetadata) {
        // Builds "name  SET DATA TYPE type" (two spaces) using the same size rule as buildColumn,
        // leaving nullability and default out.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        int precision = -1;
        int scale = -1;
        Integer i = columnMetadata.getPrecision();
        if (i != null) {
            precision = i.intValue();
        }
        i = columnMetadata.getScale();
        if (i != null) {
            scale = i.intValue();
        }
        String type = columnMetadata.getOriginalType();
        if (!isFixedType(type) && precision > 0) {
            type = type + "(" + precision;
            if (scale > 0) {
                type = type + "," + scale;
            }
            type = type + ")";
        }
        sbuf.append(" SET DATA TYPE ");
        sbuf.append(type);
        return sbuf.toString();
    }

    /**
     * Chooses SET NOT NULL when the column is not nullable and DROP NOT NULL otherwise, so the
     * statement states the nullability the metadata holds.
     */
    public String alterNotNull(String schema, String tableName, BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        if (!columnMetadata.isNullable()) {
            sbuf.append("SET NOT NULL");
        } else {
            sbuf.append("DROP NOT NULL");
        }
        String sql = String.format("ALTER TABLE %s.%s ALTER COLUMN %s %s",
                schema,
                tableName,
                columnMetadata.getName(),
                sbuf);
        return sql;
    }

    public String alterDefaultValue(String schema, String tableName, BracketColumnMetadata columnMetadata) {
        StringBuilder sbuf = new StringBuilder();

        // A default of exactly "''" is treated as no default, so no quoted value is written.
        Serializable dv = columnMetadata.getDefaultValue();
        if ("''".equals(dv)) {
            dv = "";
        }
        // The default must be a String here or the cast throws ClassCastException; it passes
        // through customTrim with the quote character and is then wrapped in single quotes for
        // every column type.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            String defaultValue = customTrim((String)dv, '\'');
            dv = defaultValue;
            if (columnMetadata.getOriginalType().equalsIgnoreCase("varchar")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        }
        String sql = String.format("ALTER TABLE %s.%s ALTER COLUMN %s SET DEFAULT %s",
                schema,
                tableName,
                columnMetadata.getName(),
                sbuf);
        return sql;
    }

    /**
     * Renders "name type[(precision[,scale])][ NOT NULL][ DEFAULT 'value']", e.g. amount, decimal,
     * precision 10, scale 2, not nullable, no default gives "amount decimal(10,2) NOT NULL".
     */
    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        // -1 marks a missing precision or scale; like 0 and negative values it fails the > 0 tests
        // below, so no size is written.
        int precision = -1;
        int scale = -1;
        Integer i = columnMetadata.getPrecision();
        if (i != null) {
            precision = i.intValue();
        }
        i = columnMetadata.getScale();
        if (i != null) {
            scale = i.intValue();
        }
        String type = columnMetadata.getOriginalType();
        // Sizes are added only to types isFixedType rejects: integer with precision 4 stays
        // "integer", while varchar with precision 20 and scale 0 becomes "varchar(20)".
        if (!isFixedType(type) && precision > 0) {
            type = type + "(" + precision;
            if (scale > 0) {
                type = type + "," + scale;
            }
            type = type + ")";
        }
        sbuf.append(type);

        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }

        Serializable dv = columnMetadata.getDefaultValue();
        // A null or empty default adds nothing; otherwise the value must be a String, goes through
        // customTrim with the quote character and is written between single quotes.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            String defaultValue = customTrim((String)dv, '\'');
            dv = defaultValue;
            sbuf.append(" DEFAULT ");
            if (columnMetadata.getOriginalType().equals("varchar")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        }
        return sbuf.toString();
    }

    protected String buildPrimaryKey(List<String> keySequence) {
        String key = StringUtils.join(keySequence, ",");
        return String.format("PRIMARY KEY (%s) \n", key);
    }

    /**
     * Compares the trimmed, upper-cased type against the list, so "integer " matches; null stays
     * null and counts as not fixed.
     */
    private static boolean isFixedType(String type) {
        return Arrays.asList("DATETIME", "DATE", "TIME", "TIMESTAMP", "INTEGER", "INT", "SMALLINT", "BIGINT",
                "REAL", "DOUBLE", "XML", "BOOLEAN").contains(StringUtils.upperCase(StringUtils.trim(type)));
    }
}
