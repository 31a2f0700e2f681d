/*
 * Supplies the HiveQL text and the result handlers that differ from CommonRdbDialect. Each
 * statement is built with String.format from the given names, without quoting, and each handler
 * method returns a new handler object.
 */
package org.gardavan.brackets.hive;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/**
 * HiveQL where it differs from the common dialect: DESCRIBE for columns, SHOW TABLES for the views' lookup,
 * ADD/REPLACE COLUMNS, and the index statements of Hive 2.
 */
public class HiveDialect extends CommonRdbDialect {

    @Override
    public String showSchemas() {
        return "show databases";
    }

    // Every table and view of the schema; ManageableHiveSource keeps those that are no tables
    @Override
    public String showViews(String schema) {
        return String.format("show tables in %s", schema);
    }

    @Override
    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        return new HiveTableNameHandler();
    }

    /**
     * DESCRIBE stands in for a metadata-table query, and HiveColumnSetResultSetHandler reads its
     * rows.
     */
    @Override
    public String getTableSql(String dbName, String tableName) {
        return String.format("describe %s.%s", dbName, tableName);
    }

    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        return new HiveColumnSetResultSetHandler();
    }

    /**
     * ADD COLUMNS appends every column of the set after the existing ones; the column text comes
     * from the inherited buildColumns.
     */
    @Override
    public String addColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        return String.format("alter table %s.%s add columns (\n%s)", dbName, bracketColumnSetMetadata.getName(),
                buildColumns(bracketColumnSetMetadata.getColumns()));
    }

    /**
     * REPLACE COLUMNS swaps the table's whole column list for the one passed, so the set must hold
     * every column to keep, not just the changed one; any column left out is dropped from the
     * table schema.
     */
    @Override
    public String modifyColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        return String.format("alter table %s.%s replace columns (\n%s)", dbName, bracketColumnSetMetadata.getName(),
                buildColumns(bracketColumnSetMetadata.getColumns()));
    }

    /**
     * HiveIndexResultSetHandler reads the rows of SHOW INDEX by column position, not by name.
     */
    @Override
    public String showIndex(String dbName, String tableName) {
        return String.format("show index on %s.%s", dbName, tableName);
    }

    @Override
    public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
        return new HiveIndexResultSetHandler();
    }

    /**
     * Every index is created as COMPACT WITH DEFERRED REBUILD, so it holds no data until it is
     * rebuilt. Columns are joined with commas, so [a, b] gives (a,b).
     */
    @Override
    public String addIndex(String dbName, String tableName, String indexType, String indexName, List<String> columnList) {
        return String.format("create index %s on table %s.%s (%s) as 'COMPACT' with deferred rebuild", indexName,
                dbName, tableName, StringUtils.join(columnList, ","));
    }

    /**
     * IF EXISTS lets dropping a missing index succeed without error.
     */
    @Override
    public String getDropIndexSql(String dbName, String tableName, String indexName) {
        return String.format("drop index if exists %s on %s.%s", indexName, dbName, tableName);
    }
}
