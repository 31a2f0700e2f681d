/*
 * Builds the Snowflake SQL text that ManageableSnowFlakeSource runs, covering schema, table,
 * column and view DDL plus the DESC TABLE and SHOW VIEWS lookups. It also supplies the handlers
 * that parse their results. Every statement is assembled with String.format, so identifiers and
 * view bodies go in verbatim, qualified as catalog.schema.name where a catalog is taken. CREATE
 * TABLE and ADD COLUMN share buildColumn, which renders name, type, NOT NULL and DEFAULT in one
 * fragment.
 */
package org.gardavan.brackets.snowflake;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SnowFlakeDialect extends CommonRdbDialect {

    /*
        创建数据库
        create SCHEMA IDENTIFIER('<catalog>.<schema>');
     */
    public String createSchema(String catalog, String schema) {
        // For catalog DB and schema SALES this gives create SCHEMA IDENTIFIER('DB.SALES'); the
        // IDENTIFIER form takes the qualified name as a string literal.
        String sql = String.format("create SCHEMA IDENTIFIER('%s.%s')", catalog, schema);
        return sql;
    }

    /*
            删除数据库
             drop SCHEMA IDENTIFIER('<catalog>.<schema>');
         */
    public String dropSchema(String catalog, String schema) {
        String sql = String.format("drop SCHEMA IDENTIFIER('%s.%s')", catalog, schema);
        return sql;
    }

    /*
        ALTER TABLE <name> ADD COLUMN [ IF NOT EXISTS ] <column_name>
        ALTER TABLE "demo" ADD COLUMN "age" int;
     */
    public String addColumn(String catalog, String schema, String tableName, BracketColumnMetadata column) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumn(column));
        String sql = String.format("alter table %s.%s.%s add column %s", catalog, schema, tableName, sbuf);
        return sql;
    }

    /**
     * ALTER TABLE <name> DROP COLUMN <column> ,[...<N>]
     */
    public String dropColumn(String catalog, String schema, String tableName, String columnName) {
        // Drops one column per statement; callers loop to drop several.
        String sql = String.format("alter table %s.%s.%s drop column %s", catalog, schema, tableName, columnName);
        return sql;
    }

    //CREATE OR REPLACE <type_of_object> (...)
    public String createOrReplaceView(String catalog, String schema, String viewName, String viewSql) {
        // viewSql is appended after AS unchanged, so it must be a complete query.
        String sql = String.format("create or replace view %s.%s.%s as %s", catalog, schema, viewName, viewSql);
        return sql;
    }

    public String dropView(String catalog, String schema, String viewName) {
        String sql = String.format("drop view %s.%s.%s", catalog, schema, viewName);
        return sql;
    }

    public String selectViewData(String catalog, String schema, String viewName) {
        String sql = String.format("select * from %s.%s.%s", catalog, schema, viewName);
        return sql;
    }

    public String showViews(String catalog, String schema, String viewName) {
        // 单引号转义，避免视图名破坏 like 字面量
        String escapedName = viewName == null ? null : viewName.replace("'", "''");
        String sql = String.format("show views like '%s' in %s.%s", escapedName, catalog, schema);
        return sql;
    }


    public String getTableSql(String catalog, String schema, String tableName) {
        //desc table
        String sql = String.format("desc table %s.%s.%s", catalog, schema, tableName);
        return sql;
    }


    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = new SnowFlakeColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    public ResultSetHandler<String> viewHandler() {
        ResultSetHandler<String> columnSetResultSetHandler = new SnowFlakeViewHandler();
        return columnSetResultSetHandler;
    }

    public String getCreateTableSql(String catalog, String schema, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(this.buildColumns(tableMetadata.getColumns()));
        // buildColumns puts one column definition per line inside the parentheses, separated by
        // commas.
        String sql = String.format("CREATE OR REPLACE TABLE %s.%s.%s (\n%s)", catalog, schema, tableMetadata.getName(), sbuf);
        return sql;
    }

    /**
     * 修改字段是否可空
     */
    public String alterColumnNullable(String catalog, String schema, String tableName, BracketColumnMetadata column) {
        String nullable;
        // The statement always spells out the wanted state instead of toggling it: nullable
        // columns get DROP NOT NULL, non-nullable ones SET NOT NULL.
        if (column.isNullable()) {
            nullable = "DROP NOT NULL";
        } else {
            nullable = "SET NOT NULL";
        }
        String sql = String.format("ALTER TABLE %s.%s.%s MODIFY COLUMN %s %s", catalog, schema, tableName, column.getName(), nullable);
        return sql;
    }

    /**
     * ALTER TABLE EMPLOYEES MODIFY COLUMN SALARY TYPE VARCHAR(20);
     */
    public String alterColumnType(String catalog, String schema, String tableName, BracketColumnMetadata column) {
        // Uses originalType as is, so a type stripped of its size by the result-set handler (for
        // example VARCHAR) is sent without one.
        String sql = String.format("ALTER TABLE %s.%s.%s MODIFY COLUMN %s TYPE %s", catalog, schema, tableName, column.getName(), column.getOriginalType());
        return sql;
    }

    /**
     * ALTER TABLE EMPLOYEES Alter COLUMN SALARY DROP DEFAULT;
     * 有默认值时返回 null
     */
    public String alterDefault(String catalog, String schema, String tableName, BracketColumnMetadata column) {
        StringBuffer sbuf = new StringBuffer();
        Serializable dv = column.getDefaultValue();
        // A default whose text is non-empty makes this return null, and the caller skips it. A
        // null or empty default yields ... Alter COLUMN name DROP DEFAULT.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            return null;
        } else {
            sbuf.append("DROP DEFAULT");
        }
        String sql = String.format("ALTER TABLE %s.%s.%s Alter COLUMN %s %s", catalog, schema, tableName, column.getName(), sbuf);
        return sql;
    }

    @Override
    protected String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
        StringBuffer sbuf = new StringBuffer();
        int i = 0;
        for (BracketColumnMetadata columnMetadata : columnMetadatas) {
            // i++ > 0 puts the separator before every column except the first; an empty list
            // yields an empty string.
            if (i++ > 0) {
                sbuf.append(",\n");
            }
            sbuf.append(buildColumn(columnMetadata));
        }
        return sbuf.toString();
    }

    /**
     * 生成字段定义：名称、类型、NOT NULL 及默认值
     */
    @Override
    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        String type = columnMetadata.getOriginalType();
        sbuf.append(type);
        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }
        Serializable dv = columnMetadata.getDefaultValue();
        // Only a non-null, non-empty default adds a DEFAULT clause. The (String) cast below needs
        // the default to be a String at runtime.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            // Notes whether the raw default began with a quote before customTrim is applied with
            // the quote character.
            boolean literal = dv.toString().startsWith("'");
            dv = customTrim((String) dv, '\'');
            StringUtils.trim("'");
            sbuf.append(" DEFAULT ");
            // The value is quoted if it started quoted or if the lowercased type matches char
            // anywhere, or is exactly string or text. For example VARCHAR gives varchar, which
            // matches, so it is quoted; NUMBER does not match, so a default of 0 stays bare.
            if (literal || columnMetadata.getOriginalType().toLowerCase(Locale.ROOT).matches(".*char.*|string|text")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append(dv);
            }
        }
        return sbuf.toString();
    }


}
