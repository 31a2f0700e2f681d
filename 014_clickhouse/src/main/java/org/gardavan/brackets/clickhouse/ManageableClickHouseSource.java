/*
 * Exposes schema management (tables, views, columns, primary keys, schemas) for a ClickHouse
 * connection on top of the inherited ClickHouseSource. Most methods follow one path: an empty
 * schema falls back to the connection's current schema, the ClickHouseDialect builds the SQL text
 * (and, for reads, a result handler), and the SqlRunner executes it on the shared inherited
 * connection. Data reads go through the inherited getData instead, and getTables reads JDBC
 * DatabaseMetaData directly. SQLException and IOException are wrapped in the checked
 * BracketException, except in createTable and alterColumns, which throw the unchecked
 * BracketRuntimeException because their signatures declare nothing.
 */
package org.gardavan.brackets.clickhouse;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.rdb.TablesDataObject;
import org.gardavan.datax.sd.PlRowSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the superclass for the connection field, getUrl, getData and tablesDataObjects; the
 * catalog parameter of every method here is never read.
 */
public class ManageableClickHouseSource extends ClickHouseSource
        implements ManageableDbSource {

    private static final Logger logger = LoggerFactory.getLogger(
            ManageableClickHouseSource.class);

    /**
     * The dialect only produces SQL strings and result handlers; the SqlRunner below executes
     * them, so every management call needs both.
     */
    private ClickHouseDialect dialect = new ClickHouseDialect();

    private SqlRunner sqlRunner = new SqlRunner();


    public ManageableClickHouseSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * With a null or empty schema this returns the inherited tablesDataObjects list through a raw
     * cast. Otherwise it returns two browse nodes, "<url>/Tables" covering TABLE and SYSTEM TABLE
     * types and "<url>/Views" covering VIEW, both bound to the given schema.
     */
    @Override
    public List<DataObject> getChildrenDataObject(String schema)
            throws IOException {

        if (StringUtils.isEmpty(schema)) {
            return (List) tablesDataObjects;
        }
        List<DataObject> list = new ArrayList<>();
        TablesDataObject tdo = new TablesDataObject(
                String.format("%s/Tables", getUrl()), schema, connection,
                new String[]{"TABLE", "SYSTEM TABLE"});
        list.add(tdo);

        tdo = new TablesDataObject(String.format("%s/Views", getUrl()),
                schema, connection, new String[]{"VIEW"});
        list.add(tdo);

        return list;
    }

    /**
     * The dialect's column-set handler turns the rows returned for the table query into a single
     * BracketColumnSetMetadata.
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
            throws BracketException {

        try {
            // StringUtils.isEmpty treats null and "" alike, so either one means the connection's
            // current JDBC schema; the same fallback recurs in most methods below.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            BracketColumnSetMetadata result = sqlRunner.query(
                    connection, dialect.getTableSql(schema, tableName),
                    dialect.columnSetMetadataResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Has no throws clause, so a failure from getSchema or the CREATE statement surfaces as the
     * unchecked BracketRuntimeException.
     */
    @Override
    public void createTable(String catalog, String schema,
            BracketColumnSetMetadata tableMetadata) {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getCreateTableSql(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getDropTableSql(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Issues one ALTER statement per column in list order, so an empty column list sends nothing.
     * No rollback is attempted here, so statements already executed before a failing one are not
     * undone by this method.
     */
    @Override
    public void updateTable(String catalog, String schema,
            BracketColumnSetMetadata tableMetadata) throws BracketException {

        List<BracketColumnMetadata> columns = tableMetadata.getColumns();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            for (BracketColumnMetadata column : columns) {
                String sql = dialect.alterColumn(schema, tableMetadata.getName(), column);
                sqlRunner.update(connection, sql, null);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Thin wrapper that lets callers of the ManageableDbSource contract run arbitrary SQL through
     * the inherited getData, converting its IOException.
     */
    @Override
    public PlRowSet queryBySql(String queryDsl) throws BracketException {
        try {
            return getData(queryDsl);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Same as the one-argument form, but the row limit is handed to the inherited getData
     * overload.
     */
    @Override
    public PlRowSet queryBySql(String queryDsl, int limit)
            throws BracketException {
        try {
            return getData(queryDsl, limit);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName)
            throws BracketException {

    }

    /**
     * The dialect supplies both the primary-key query and the handler that maps its rows into a
     * PrimaryKeyEntity.
     */
    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            PrimaryKeyEntity result = sqlRunner.query(connection,
                    dialect.showPrimaryKey(schema, tableName),
                    dialect.primaryKeyHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Each view in the schema becomes one string-to-string map, whose keys are decided by the
     * dialect's view-set handler.
     */
    @Override
    public List<Map<String, String>> showViews(String catalog, String schema)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            List<Map<String, String>> result = sqlRunner.query(connection,
                    dialect.showViews(schema), dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Obtains the view definition by running the dialect's create-statement query for the view
     * name and letting the view-detail handler pull out a single string.
     */
    @Override
    public String getView(String catalog, String schema, String viewName)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String result = sqlRunner.query(connection,
                    dialect.showCreateTable(schema, viewName),
                    dialect.viewDetailResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Unlike the other lookups, this bypasses the dialect and uses JDBC DatabaseMetaData,
     * filtering on the types "MEMORY TABLE" and "TABLE", so views are not returned. The catalog
     * comes from connection.getCatalog(), not from the parameter.
     */
    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema)
            throws BracketException {

        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            dbMetaData = connection.getMetaData();
            String[] type = { "MEMORY TABLE", "TABLE" };
            ResultSet tables = dbMetaData
                    .getTables(connection.getCatalog(), schema,
                            null, type);
            ResultSetMetaData metaData = tables.getMetaData();

            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String, Object> map = new HashMap<>();
                // JDBC columns are 1-based; every value is read as a string and keyed by its
                // column name, so a row with TABLE_NAME t1 yields a map such as {TABLE_NAME=t1,
                // ...}.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    map.put(metaData.getColumnName(i), tables.getString(i));
                }
                result.add(map);
            }
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Lists databases with no schema fallback, since no schema is involved; the dialect handler
     * maps each row to one name.
     */
    @Override
    public List<String> showSchema(String catalog)
            throws BracketException {

        String sql = dialect.showSchemas();
        List<String> databases = null;
        try {
            databases = sqlRunner
                    .query(connection, sql, dialect.showDatabasesHandler());
            return databases;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect
                    .createOrReplaceView(schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Runs as two separate calls, each resolving the schema on its own. If createView fails after
     * dropView succeeded, the view stays dropped.
     */
    @Override
    public void updateView(String catalog, String schema, String viewName, String viewSql)
            throws BracketException {

        dropView(catalog, schema, viewName);
        createView(catalog, schema, viewName, viewSql);
    }

    /**
     * SQLException is caught here because connection.getSchema() can throw it, while getData
     * contributes the IOException.
     */
    @Override
    public PlRowSet useView(String catalog, String schema, String viewName)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.selectViewData(schema, viewName);
            return getData(sql);
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropView(schema, viewName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * All named columns go into a single statement built by the dialect, so the drop is one round
     * trip regardless of list size.
     */
    @Override
    public void dropColumns(String catalog, String schema, String tableName,
            List<String> columns) throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropColumn(schema, tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Same per-column ALTER loop as updateTable, but takes the table name directly and, lacking a
     * throws clause, reports failure as BracketRuntimeException.
     */
    @Override
    public void alterColumns(String catalog, String schema, String tableName,
            List<BracketColumnMetadata> columns) {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            for (BracketColumnMetadata column : columns) {
                String sql = dialect.alterColumn(schema, tableName, column);
                sqlRunner.update(connection, sql, null);
            }
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * No separate table name is passed, so the dialect builds the whole ADD statement from the
     * schema and the column-set metadata alone, and sends it as one statement.
     */
    @Override
    public void addColumns(String catalog, String schema,
            BracketColumnSetMetadata columnSetMetadata)
            throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.addColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

}
