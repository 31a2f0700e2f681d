/*
 * Provides management operations for a PostgreSQL data source: reading and changing tables,
 * columns, indexes, keys, views and schemas over the connection inherited from PostgreSQLSource.
 * Most operations follow one path. An empty schema is replaced by the connection's current schema,
 * then PostgreSQLDialect builds the SQL text. SqlRunner runs that text either as an update or as a
 * query decoded by a handler the dialect supplies. Primary keys, foreign keys, tables and schema
 * names are read through JDBC DatabaseMetaData instead, and their rows are copied into string
 * maps. SQLException is wrapped in BracketException, or in the unchecked BracketRuntimeException
 * for alterColumns, createSchema, dropSchema and showSchema.
 */
package org.gardavan.brackets.postgresql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageablePostgreSQLSource extends PostgreSQLSource
        implements ManageableDbSource {
    private static final Logger logger = LoggerFactory
            .getLogger(ManageablePostgreSQLSource.class);

    /**
     * One shared dialect instance builds the PostgreSQL statement text and supplies the result
     * handlers for every dialect-based call on this source.
     */
    private PostgreSQLDialect dialect = new PostgreSQLDialect();

    /**
     * Runs the dialect's statements on the inherited connection. Methods that read
     * DatabaseMetaData or call getData don't use it.
     */
    private SqlRunner sqlRunner = new SqlRunner();

    public ManageablePostgreSQLSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        return this.getChildren();
    }

    /**
     * Translates the selector definition with MoqlTranslator for the PostgreSQL dialect. If
     * translation throws MoqlException, the exception is dropped and the initial empty string is
     * returned, so an empty result signals a failed translation.
     */
    @Override
    public String toSql(SelectorDefinition selectorDefinition) {
        String sql = "";
        try {
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition,
                    SqlDialectType.POSTGRESQL);
        } catch (MoqlException e) {
        }

        return sql;
    }

    @Override
    public void alterColumns(String catalog, String schema, String tableName,
            List<BracketColumnMetadata> columns) {
        try {
            // A null or empty schema falls back to the connection's current schema. The same
            // fallback opens each schema-qualified operation below.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }

            // Each column takes two statements, the column change and then its default value, run
            // one at a time. No transaction is opened here, so an SQLException on a later column
            // leaves earlier columns already altered when it is rethrown unchecked.
            for (BracketColumnMetadata column : columns) {
                String sql = dialect.alterColumn(schema, tableName, column);
                sqlRunner.update(connection, sql, null);

                String alterDefault = dialect.alterDefaultValue(schema,
                        tableName, column);
                sqlRunner.update(connection, alterDefault, null);
            }
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }

    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Column metadata comes from the dialect's table query, decoded by its column-set
            // handler. Primary key columns are read separately through JDBC metadata afterwards.
            BracketColumnSetMetadata result = sqlRunner.query(connection,
                    dialect.getTableSql(schema, tableName),
                    dialect.columnSetMetadataResultHandler());

            // showPrimaryKey upper-cases the metadata column labels, which is why each key column
            // is read under COLUMN_NAME.
            List<Map<String, String>> pk = showPrimaryKey(schema, tableName);
            // There is one slot per key row, filled in the order the rows arrive. For example, a
            // key on (id, tenant_id) gives two rows and keys = [id, tenant_id].
            String[] keys = new String[pk.size()];
            int i = 0;
            for (Map<String, String> map : pk) {
                String key = map.get("COLUMN_NAME");
                keys[i++] = key;
            }

            // Keys are set only when at least one exists, so for a table without a primary key the
            // result keeps whatever key field the handler produced.
            if (keys.length > 0) {
                result.setKeys(keys);
            }
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createTable(String catalog, String schema,
            BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {

            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The whole table definition becomes a single statement built by the dialect.
            String sql = dialect.getCreateTableSql(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<String> querySchema(String catalog) {

        return showSchema(catalog);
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

    @Override
    public void updateTable(String catalog, String schema,
            BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Builds the same modifyColumn statement as updateTableColumns, so both methods change
            // a table in the same way.
            String sql = dialect.modifyColumn(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Runs the query through the inherited getData and rewraps its IOException as
     * BracketException.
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
     * Same as the single-argument form, with limit handed on to getData.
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

    /**
     * Gets one row per indexed column from the two-argument showIndex, then lets
     * EntityHandlerUtils convert those rows into index entities.
     */
    @Override
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName)
            throws BracketException {
        return EntityHandlerUtils.indexEntitiesHandler(showIndex(schema, tableName));
    }

    /**
     * Lists index columns as maps keyed TABLE_CAT, TYPE, INDEX_NAME and COLUMN_NAME, one map for
     * each column of each index returned by the dialect's index query.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> showIndex(String schema, String tableName)
            throws BracketException {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            List<Map<String, String>> temp = (List<Map<String, String>>) sqlRunner.query(connection,
                    dialect.showIndex(schema, tableName),
                    dialect.indexResultHandler());

            // indnatts is the index's column count, and each position from 1 to indnatts costs one
            // extra query that resolves it to a column name. An index on (a, b) therefore runs two
            // lookups and adds two maps sharing the same INDEX_NAME.
            for (Map<String, String> index : temp) {
                String oid = index.get("oid");
                // indnatts must hold a decimal integer; otherwise Integer.parseInt throws an
                // unchecked NumberFormatException that is not wrapped in BracketException.
                int indnatts = Integer.parseInt(index.get("indnatts"));
                for (int i = 1; i <= indnatts; i++) {
                    String column = sqlRunner.query(connection,
                            dialect.indexColumns(oid, String.valueOf(i)),
                            dialect.indexColumnsHandler());
                    // TABLE_CAT, TYPE and INDEX_NAME are copied unchanged from the index row onto
                    // each of its column maps.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("TABLE_CAT", index.get("TABLE_CAT"));
                    map.put("TYPE", index.get("TYPE"));
                    map.put("INDEX_NAME", index.get("INDEX_NAME"));
                    map.put("COLUMN_NAME", column);
                    result.add(map);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The drop statement is built from the schema and the index name alone, since
            // PostgreSQL names indexes per schema.
            String sql = dialect.getDropIndexSql(schema, indexName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName)
            throws BracketException {
        // Converts the raw key rows from the two-argument showPrimaryKey into one PrimaryKeyEntity
        // via EntityHandlerUtils.
        return EntityHandlerUtils.primaryKeyEntitiesHandler(showPrimaryKey(schema, tableName));
    }

    public List<Map<String, String>> showPrimaryKey(String schema,
            String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The key is looked up in the connection's own catalog with the resolved schema. JDBC
            // returns one row per key column, so the list is empty for a table without a primary
            // key.
            ResultSet primaryKeys = dbMetaData.getPrimaryKeys(
                    connection.getCatalog(), schema, tableName);
            ResultSetMetaData metaData = primaryKeys.getMetaData();
            Map<String, String> primaryMap;
            while (primaryKeys.next()) {
                primaryMap = new HashMap<String, String>();
                // Every metadata column is stored as a string under its upper-cased label, e.g. a
                // label column_name becomes COLUMN_NAME, so callers read fixed upper-case keys.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    primaryMap.put(metaData.getColumnName(i).toUpperCase(),
                            primaryKeys.getString(i));
                }
                result.add(primaryMap);
            }
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<Map<String, String>> showViews(String catalog, String schema)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Returns the dialect's view list for the schema exactly as the view-set handler
            // decodes it.
            List<Map<String, String>> result = sqlRunner.query(connection,
                    dialect.showViews(schema), dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public String getView(String catalog, String schema, String viewName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The view-detail handler reduces the dialect's query result to a single string for
            // this view.
            String result = sqlRunner.query(connection,
                    dialect.getView(schema, viewName),
                    dialect.viewDetailResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema)
            throws BracketException {
        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            dbMetaData = connection.getMetaData();
            // Ordinary and system tables are both listed, and the null name pattern matches every
            // table in the schema.
            String[] type = { "TABLE", "SYSTEM TABLE" };
            ResultSet tables = dbMetaData.getTables(connection.getCatalog(),
                    schema, null, type);
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            Map<String, Object> map;
            while (tables.next()) {
                map = new HashMap<String, Object>();
                // Unlike the key readers, labels keep the driver's case, and every value is read
                // as a string even though the map is typed to hold Object.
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

    @Override
    public void addIndex(IndexEntity index) throws BracketException {
        // Unpacks the entity's schema, table, type, method, name and column list into the
        // positional overload.
        addIndex(index.getSchema(), index.getTableName(), index.getType(), index.getMethod(), index.getName(),
                index.getColumns());
    }

    public void addIndex(String schema, String tableName, String indexType,
            String indexMethod, String indexName, List<String> columnList)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // An empty schema falls back as usual, and the dialect builds the whole index
            // definition in one statement.
            String sql = dialect.addIndex(schema, tableName, indexType,
                    indexName, columnList);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void addPrimaryKey(String catalog, String schema, String tableName,
            List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // All given columns go to the dialect in one call, producing a single statement.
            String sql = dialect.addPrimaryKey(schema, tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropPrimaryKey(String catalog, String schema, String tableName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }

            String sql = dialect.dropPrimaryKey(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void addForeignKey(RestraintEntity restraint) throws BracketException {
        // Unpacks the restraint, including its onDelete and onUpdate actions, into the positional
        // overload.
        addForeignKey(restraint.getSchema(), restraint.getTable(), restraint.getColumn(), restraint.getForeignSchema(),
                restraint.getForeignTable(), restraint.getForeignColumn(), restraint.getOnDelete(), restraint.getOnUpdate());
    }

    public void addForeignKey(String schema, String tableName,
            List<String> column, String foreignSchema, String foreignTableName,
            List<String> foreignColumn, String onDelete, String onUpdate)
            throws BracketException {
        try {
            // Only the local schema gets the fallback; an empty foreignSchema is handed to the
            // dialect unchanged.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.addForeignKey(schema, tableName, column,
                    foreignSchema, foreignTableName, foreignColumn, onDelete,
                    onUpdate);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void createSchema(String catalog, String name, String owner) {
        // The schema name and owner go straight to the dialect with no fallback, and failures
        // surface as the unchecked BracketRuntimeException.
        String sql = dialect.addSchema(name, owner);
        try {
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public void dropSchema(String catalog, String name) {
        // Like createSchema, the name is used as given and failures are rethrown unchecked.
        String sql = dialect.dropSchema(name);
        try {
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }

    }

    @Override
    public void dropForeignKey(String catalog, String schema, String tableName,
            String foreignKeyName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The constraint is addressed by schema, table and constraint name, all passed to the
            // dialect unchanged.
            String sql = dialect.dropForeignKey(schema, tableName,
                    foreignKeyName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public List<String> showSchema(String catalog) {
        // Collects every schema name the JDBC metadata reports, read from its table_schem column,
        // in the order returned.
        java.util.List<String> schemas = new java.util.LinkedList<String>();
        java.sql.DatabaseMetaData metadata = null;
        try {
            metadata = connection.getMetaData();
            java.sql.ResultSet resultSet = metadata.getSchemas();
            while (resultSet.next()) {
                String name = resultSet.getString("table_schem");
                schemas.add(name);
            }
            return schemas;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Static variant usable with any connection and no source instance. It builds its own dialect
     * and SqlRunner and returns whatever list the dialect's handler produces from the schema
     * query.
     */
    public static List<String> showSchemas(Connection connection)
            throws BracketException {
        PostgreSQLDialect dialect = new PostgreSQLDialect();
        String sql = new PostgreSQLDialect().showSchemas();
        List<String> databases = null;
        try {
            databases = (List<String>) new SqlRunner().query(connection, sql,
                    dialect.showDatabasesHandler());
            return databases;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName)
            throws BracketException {
        // Converts the foreign-key rows from the two-argument showRestraint into RestraintEntity
        // objects via EntityHandlerUtils.
        return EntityHandlerUtils.foreignKeysEntitiesHandler(showRestraint(schema, tableName));
    }

    public List<Map<String, String>> showRestraint(String schema,
            String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            DatabaseMetaData dbMetaData = connection.getMetaData();
            // Imported keys are the foreign keys declared on this table, with one row per
            // referencing column, each naming the referenced table and column.
            ResultSet foreignKeys = dbMetaData.getImportedKeys(
                    connection.getCatalog(), schema, tableName);
            ResultSetMetaData metaData = foreignKeys.getMetaData();
            Map<String, String> foreignKeyMap;
            while (foreignKeys.next()) {
                foreignKeyMap = new HashMap<String, String>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // As in showPrimaryKey, labels are upper-cased so callers read fixed keys such
                    // as PKTABLE_SCHEM.
                    foreignKeyMap.put(metaData.getColumnName(i).toUpperCase(),
                            foreignKeys.getString(i));
                }
                // PKTABLE_CAT is overwritten with the referenced table's schema, so consumers
                // reading that key get the schema name instead of the driver's catalog value.
                foreignKeyMap.put("PKTABLE_CAT",
                        foreignKeyMap.get("PKTABLE_SCHEM"));
                result.add(foreignKeyMap);
            }
            return result;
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
            // Uses the dialect's createOrReplaceView, the same builder updateView uses after its
            // drop.
            String sql = dialect.createOrReplaceView(schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void updateView(String catalog, String schema, String name, String viewSql)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The caller's auto-commit mode is saved so the finally block can restore it whether
            // the update commits or fails.
            boolean autoCommit = connection.getAutoCommit();
            // The drop and the re-create run as one transaction. PostgreSQL DDL is transactional,
            // so if the create fails, the rollback restores the old view instead of leaving none.
            connection.setAutoCommit(false);
            try {
                sqlRunner.update(connection, dialect.dropView(schema, name), null);
                String sql = dialect.createOrReplaceView(schema, name, viewSql);
                sqlRunner.update(connection, sql, null);
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                // The original SQLException is rethrown after the rollback and is wrapped as
                // BracketException by the outer catch.
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public PlRowSet useView(String catalog, String schema, String viewName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Reads the view's rows by running the dialect's select statement through the
            // inherited getData. Both SQLException and IOException are wrapped the same way.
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

    @Override
    public void dropColumns(String catalog, String schema, String tableName,
            List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // All listed columns go to the dialect together, so they are dropped by one update.
            String sql = dialect.dropColumn(schema, tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateTableColumns(String catalog, String schema,
            BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Builds the same modifyColumn statement as updateTable.
            String sql = dialect.modifyColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addColumns(String catalog, String schema,
            BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Every column in the metadata is added through a single dialect statement and one
            // update.
            String sql = dialect.addColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

}
