/*
 * Builds StarRocks SQL text for catalog, schema, table, index and view operations, plus column
 * definitions for CREATE TABLE, by formatting the given names directly into statements. Names are
 * inserted verbatim; most DDL uses three-part catalog.schema.name references, while the view
 * statements use schema.view and depend on a prior SET CATALOG on the same connection. The class
 * declares no fields, and each method returns a newly formatted string.
 */
package org.gardavan.brackets.starrocks;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;

public class StarRocksDialect extends CommonRdbDialect {

    public String showCatalog() {
        String sql = "show catalogs";
        return sql;
    }

    public String setCatalog(String catalog) {
        // The catalog is inserted bare, e.g. "hive" gives "SET CATALOG hive".
        String sql = String.format("SET CATALOG %s", catalog);
        return sql;
    }

    public String selectViewData(String schema, String viewName) {
        String sql = String.format("select * from %s.%s", schema, viewName);
        return sql;
    }

    public String showViews() {
        String sql = String.format("select * from information_schema.views");
        return sql;
    }

    public String showTables(String schema, String type) {
        // Type and schema go inside single quotes, e.g. type VIEW and schema s give TABLE_TYPE =
        // 'VIEW' and TABLE_SCHEMA = 's', with a trailing semicolon.
        String sql = String.format("select * from information_schema.TABLES where TABLE_TYPE = '%s' and TABLE_SCHEMA = '%s';",
            type, schema);
        return sql;
    }

    public String showSchemas() {
        String sql = String.format("show schemas");
        return sql;
    }

    public String addSchema(String catalog, String schema) {
        // Two-part catalog.schema name; IF NOT EXISTS turns a repeat into a no-op.
        String sql = String.format("CREATE DATABASE IF NOT EXISTS %s.%s", catalog, schema);
        return sql;
    }

    public String dropSchema(String catalog, String schema) {
        // The FORCE keyword is sent together with IF EXISTS.
        String sql = String.format("DROP DATABASE IF EXISTS %s.%s FORCE", catalog, schema);
        return sql;
    }

    /*
        StarRocks删除Index语句：
        “DROP INDEX {index_name} ON {catalog}.{schema}.{tableName}”
     */

    public String getDropIndexSql(String catalog, String schema, String tableName, String indexName) {
        String sql = String.format("DROP INDEX %s ON %s.%s.%s", indexName, catalog, schema, tableName);
        return sql;
    }

    // Create or replace a view
    public String createOrReplaceView(String schema, String viewName, String viewSql) {
        // The view body is appended after "as" unchanged.
        String sql = String.format("CREATE OR REPLACE VIEW %s.%s as %s", schema, viewName, viewSql);
        return sql;
    }

    /**
     * Example: method "BITMAP" and columns [a, b] give "CREATE INDEX i ON c.s.t (a,b) USING
     * BITMAP"; a null or empty method gives the same text ending in a space.
     */
    public String addIndex(String catalog, String schema, String tableName, String indexName,
                           String method, List<String> columns) {
        if (StringUtils.isNotEmpty(method)) {
            method = "USING " + method;
        } else {
            method = "";
        }
        String sql = String.format("CREATE INDEX %s ON %s.%s.%s (%s) %s", indexName,
            catalog, schema, tableName, StringUtils.join(columns,","), method);
        return sql;
    }

    public String getDropTableSql(String catalog, String schema, String tableName) {
        String sql = String.format("DROP TABLE IF EXISTS %s.%s.%s", catalog, schema, tableName);
        return sql;
    }

    public String getCreateTableSql(String catalog, String schema, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));

        // The table name comes from the metadata, and the column definitions sit one per line
        // inside the parentheses.
        String sql = String.format("CREATE TABLE %s.%s.%s (\n%s)", catalog, schema, tableMetadata.getName(), sbuf);
        return sql;
    }

    public String desc(String catalog, String schema, String tableName) {
        String sql = String.format("desc %s.%s.%s", catalog, schema, tableName);
        return sql;
    }

    public String showIndex(String catalog, String schema, String tableName) {
        String sql = String.format("SHOW INDEX FROM %s.%s.%s", catalog, schema, tableName);
        return sql;
    }

    public String showCreateView(String schema, String viewName) {
        // Selects the information_schema.VIEWS row for the view, whose VIEW_DEFINITION column
        // getView reads; view and schema are quoted as string literals.
        String sql = String.format("select * from information_schema.VIEWS where TABLE_NAME = '%s' and TABLE_SCHEMA = '%s'",
            viewName, schema);
        return sql;
    }



    /**
     * Places ",\n" before each column except the first, so an empty list yields an empty string.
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

    // 构建表的字段信息
    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        // -1 stands for a missing precision or scale so the > 0 tests below skip it.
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
        // DATETIME never gets a size; other types get "(p)" or "(p,s)" only when precision is
        // positive, e.g. decimal with 10 and 2 gives "decimal(10,2)" and with scale 0 gives
        // "decimal(10)".
        if (!"DATETIME".equals(type)) {
            if (precision > 0) {
                type += "(" + precision;
                if (scale > 0) {
                    type += "," + scale;
                }
                type += ")";
            }
        }

        sbuf.append(type);

        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }
        // A non-empty default must be a String because it is cast; it passes through customTrim
        // with the single-quote character and is then written inside single quotes after DEFAULT.
        // A null or empty default adds nothing.
        Serializable dv = columnMetadata.getDefaultValue();
        if (dv != null) {
            if (StringUtils.isNotEmpty(dv.toString())) {
                dv = customTrim((String) dv, '\'');
                sbuf.append(" DEFAULT ");
                if (columnMetadata.getOriginalType().equals("varchar")) {
                    sbuf.append('\'').append(dv).append('\'');
                }
                else {
                    sbuf.append("'");
                    sbuf.append(dv);
                    sbuf.append("'");
                }
            }
        }
        return sbuf.toString();
    }

    /***
     * 删除View
     */
    public String dropView(String catalog, String schema, String viewName) {
        // IF EXISTS makes dropping a missing view a no-op.
        String sql = String.format("DROP VIEW IF EXISTS %s.%s.%s",  catalog, schema, viewName);
        return sql;
    }

    /**
     * StarRocks删除列
     */
    public String dropColumn(String catalog, String schema, String tableName, String column) {
        // Uses a three-part table name; the column name is inserted bare.
        String sql = String.format("ALTER TABLE %s.%s.%s DROP COLUMN %s", catalog, schema, tableName, column);
        return sql;
    }
}
