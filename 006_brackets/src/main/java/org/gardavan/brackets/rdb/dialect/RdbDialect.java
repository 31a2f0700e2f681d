/*
 * Declares the SQL builders and result-set handler factories that a relational database dialect
 * supplies. The methods returning String produce statement text for tables, columns, views,
 * indexes and keys. The handler methods return parsers for query results. CommonRdbDialect is an
 * implementation.
 */
package org.gardavan.brackets.rdb.dialect;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.datax.sd.RowSet;

public interface RdbDialect {
    String addColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata);

    /**
     * Implementations may rewrite the given list; CommonRdbDialect replaces each entry with its
     * DROP COLUMN clause.
     */
    String dropColumn(String dbName, String tableName, List<String> columns);

    String modifyColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata);

    String createOrReplaceView(String schema, String viewName, String viewSql);

    /**
     * Only this builder and dropView declare SQLException.
     */
    String selectViewData(String dbName, String viewName) throws SQLException;

    String dropView(String dbName, String viewName) throws SQLException;

    String getCreateTableSql(String dbName, BracketColumnSetMetadata tableMetadata);

    String getTableSql(String dbName, String tableName);

    String showIndex(String dbName, String tableName);

    /**
     * CommonRdbDialect returns a new handler on each call from the handler methods, except
     * getQueryDataHandler, which returns null.
     */
    ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler();

    ResultSetHandler<RowSet> getQueryDataHandler();

    ResultSetHandler<List<String>> showDatabasesHandler();

    ResultSetHandler<List<Map<String, String>>> viewSetResultHandler();

    ResultSetHandler<List<IndexEntity>> indexResultHandler();

    String getDropTableSql(String dbName, String tableName);

    String showViews(String schema);

    String getDropIndexSql(String dbName, String tableName, String indexName);

    String addIndex(String dbName, String tableName, String indexType, String indexName, List<String> columnList);

    String addPrimaryKey(String dbName, String tableName, List<String> columns);

    String dropPrimaryKey(String dbName, String tableName);

    /**
     * onDelete and onUpdate may be null or empty, in which case CommonRdbDialect omits that clause
     * and writes any update action before any delete action.
     */
    String addForeignKey(String dbName, String tableName, List<String> column, String foreignDb, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate);

    String dropForeignKey(String dbName, String tableName, String foreignKeyName);


    String showSchemas();

}
