/*
 * Builds the Presto SQL strings used by ManageablePrestoSource by formatting names into fixed
 * templates, with column definitions for CREATE TABLE coming from the inherited buildColumns.
 * Names are inserted exactly as given, so any quoting they need must already be part of them.
 * Schemas are addressed as catalog.schema, and views and tables as catalog.schema.name.
 */
package org.gardavan.brackets.presto;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;

public class PrestoDialect extends CommonRdbDialect {
    public String showCatalog() {

        String sql = "show catalogs";

        return sql;
    }

    public String showSchemas(String catalog) {
        String sql = String.format("show schemas from %s", catalog);
        return sql;
    }

    /**
     * 新增Schema语句
     *
     * @param schema schema名称
     */
    public String addSchema(String catalog, String schema) {

        // Example: catalog hive and schema sales give CREATE SCHEMA hive.sales.
        String sql = String.format("CREATE SCHEMA %s.%s", catalog, schema);
        return sql;
    }

    /**
     * 删除Schema语句
     *
     * @param schema schema名称
     */
    public String dropSchema(String catalog, String schema) {

        // IF EXISTS makes dropping a missing schema a no-op, unlike dropView, which has no such
        // clause.
        String sql = String.format("DROP SCHEMA IF EXISTS %s.%s", catalog, schema);
        return sql;
    }


    public String createOrReplaceView(String catalog, String schema, String viewName, String viewSql) {
        // viewSql is appended after AS unchanged, e.g. hive, sales, v1 and select 1 give CREATE OR
        // REPLACE VIEW hive.sales.v1 as select 1.
        String sql = String.format("CREATE OR REPLACE VIEW %s.%s.%s as %s", catalog, schema, viewName, viewSql);
        return sql;
    }

    /**
     * 删除View语句
     *
     * @param schema   所属schema
     * @param viewName view名称
     */
    public String dropView(String catalog, String schema, String viewName) {

        String sql = String.format("drop view %s.%s.%s", catalog, schema, viewName);
        return sql;
    }


    /**
     * 创建Table语句
     *
     * @param schema        所属schema
     * @param tableMetadata 表结构信息
     */
    public String getCreateTableSql(String catalog, String schema,
                                    BracketColumnSetMetadata tableMetadata) {

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        // Column definitions go inside the parentheses after a line break; the table name comes
        // from the metadata, not from a separate argument.
        String sql = String.format("CREATE TABLE %s.%s.%s (\n%s)",
                catalog, schema, tableMetadata.getName(), sbuf);
        return sql;
    }

    public String getDropTableSql(String catalog, String schema, String tableName) {
        String sql = String.format("DROP TABLE IF EXISTS %s.%s.%s", catalog, schema, tableName);
        return sql;
    }

    public String dropColumn(String catalog, String schema, String tableName, String column) {

        String sql = String.format("ALTER TABLE %s.%s.%s DROP COLUMN %s",
                catalog, schema, tableName, column);

        return sql;

    }
}
