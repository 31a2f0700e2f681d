/*
 * Implements schema, table, column, index, key and view management for a DB2 source. Each method
 * either builds a statement through the inherited dialect and runs it with the inherited sqlRunner
 * on the shared connection, or reads JDBC metadata directly. Most methods that take a schema fall
 * back to the connection's current schema when it is null or empty, and trim it before use. SQL
 * failures become BracketException, except in createSchema, dropSchema and showSchema, which throw
 * the unchecked BracketRuntimeException.
 */
package org.gardavan.brackets.db2;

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
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the ManageableDbSource operations on top of DB2Source, reusing the connection, dialect and
 * sqlRunner it inherits.
 */
public class ManageableDB2Source extends DB2Source
        implements ManageableDbSource {

    private static final Logger logger = LoggerFactory.getLogger(ManageableDB2Source.class);

    public ManageableDB2Source(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Translates a MOQL selector definition into DB2 SQL. A MoqlException is swallowed and an
     * empty string is returned, so "" means translation failed.
     */
    public String toSql(SelectorDefinition selectorDefinition) {
        String sql = "";
        try {
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition,
                    SqlDialectType.DB2);
        } catch (MoqlException e) {
            return sql;
        }
    }

    /**
     * The catalog argument is not used. The owner goes to the dialect together with the schema
     * name.
     */
    @Override public void createSchema(String catalog, String name, String owner) {
        String sql = dialect.addSchema(name, owner);
        try {
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
	}

    /**
     * Reads one table's column definitions. The dialect's column-set handler folds the result rows
     * into a single BracketColumnSetMetadata.
     */
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
            throws BracketException {
        try {
            // A null or empty schema falls back to the connection's current schema; the trim below
            // strips surrounding whitespace before the name reaches the dialect.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            BracketColumnSetMetadata result = sqlRunner.query(connection,
                    dialect.getTableSql(schema.trim(), tableName),
                    dialect.columnSetMetadataResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Creates the table from the full column-set metadata in one statement.
     */
    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getCreateTableSql(schema.trim(), tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Issues three statements per column, in this order: the column change, the default value,
     * then the nullability.
     */
    @Override public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // A SQLException stops the loop at once; statements already run for earlier columns
            // are not undone by this method.
            for (BracketColumnMetadata column : columns) {
                String alterColumn = dialect.alterColumn(schema.trim(), tableName, column);
                sqlRunner.update(connection, alterColumn, null);
                String alterDefaultValue = dialect.alterDefaultValue(schema.trim(), tableName, column);
                sqlRunner.update(connection, alterDefaultValue, null);
                String notNull = dialect.alterNotNull(schema.trim(), tableName, column);
                sqlRunner.update(connection, notNull, null);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * The catalog argument is not used, and the schema name is not trimmed or defaulted.
     */
    @Override
    public void dropSchema(String catalog, String name) {
        String sql = dialect.dropSchema(name);
        try {
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getDropTableSql(schema.trim(), tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Builds one modify statement for the whole column set; updateTableColumns below does the
     * same.
     */
    @Override
    public void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.modifyColumn(schema.trim(),tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Passes the query text straight to the inherited getData and maps IOException to
     * BracketException.
     */
    @Override public PlRowSet queryBySql(String queryDsl) throws BracketException {
        try {
            return getData(queryDsl);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Same as the single-argument form, but hands the row cap to getData(sql, limit).
     */
    @Override public PlRowSet queryBySql(String queryDsl, int limit) throws BracketException {
        try {
            return getData(queryDsl, limit);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * The schema argument is ignored; the list comes from the inherited getChildren().
     */
    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        return getChildren();
    }

    /**
     * The dialect's index handler turns each result row into an IndexEntity.
     */
    @Override public List<IndexEntity> showIndex(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            List<IndexEntity> result = sqlRunner.query(connection, dialect.showIndex(schema.trim(), tableName),
                    dialect.indexResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The drop statement is built from the index name alone.
            String sql = dialect.getDropIndexSql(indexName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * The dialect's primary-key handler reduces the result to one PrimaryKeyEntity.
     */
    @Override public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            PrimaryKeyEntity result = sqlRunner.query(connection, dialect.showPrimaryKey(schema.trim(), tableName),
                    dialect.primaryKeyHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Each view becomes a string map built by the dialect's view-set handler.
     */
    @Override public List<Map<String, String>> showViews(String catalog, String schema) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            List<Map<String, String>> result = sqlRunner.query(connection,
                    dialect.showViews(schema.trim()), dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Reads tables from JDBC metadata rather than through the dialect.
     */
    @Override public List<Map<String, Object>> getTables(String catalog, String schema) throws BracketException {
        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            dbMetaData = connection.getMetaData();
            // Only ordinary and system tables are listed; the null name pattern below matches
            // every table in the resolved schema.
            String[] type = {"TABLE", "SYSTEM TABLE"};
            ResultSet tables = dbMetaData
                    .getTables(connection.getCatalog(), schema.trim(), null, type);
            // Each row becomes a map keyed by the metadata result's own column names (TABLE_NAME,
            // TABLE_TYPE and the rest), with every value read as a string. No rows gives an empty
            // list.
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String, Object> map = new HashMap<>();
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
     * A missing schema is filled in on the passed entity itself, so the caller's IndexEntity is
     * changed.
     */
    @Override public void addIndex(IndexEntity index) throws BracketException {
        try {
            if (StringUtils.isEmpty(index.getSchema())) {
                index.setSchema(connection.getSchema());
            }
            // Index type, name and column list are passed to the dialect as given.
            String sql = dialect
                    .addIndex(index.getSchema().trim(), index.getTableName(),
                            index.getType(), index.getName(), index.getColumns());
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    /**
     * The column list is passed to the dialect in the given order.
     */
    @Override public void addPrimaryKey(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.addPrimaryKey(schema.trim(), tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Drops the table's primary key by schema and table name alone.
     */
    @Override public void dropPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropPrimaryKey(schema.trim(), tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * As in addIndex, a missing schema is written back into the caller's RestraintEntity. The
     * foreign schema is passed as given, without this fallback.
     */
    @Override public void addForeignKey(RestraintEntity restraint) throws BracketException {
        try {
            if (StringUtils.isEmpty(restraint.getSchema())) {
                restraint.setSchema(connection.getSchema());
            }
            String sql = dialect
                    .addForeignKey(restraint.getSchema().trim(), restraint.getTable(),
                            restraint.getColumn(), restraint.getForeignSchema(),
                            restraint.getForeignTable(),
                            restraint.getForeignColumn(), restraint.getOnDelete(),
                            restraint.getOnUpdate());
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    /**
     * The key is identified by its name within the resolved schema and table.
     */
    @Override public void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropForeignKey(schema.trim(), tableName, foreignKeyName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }
    /**
     * The catalog argument is not used; the list comes from the dialect's schema query and its
     * handler.
     */
    @Override public List<String> showSchema(String catalog) {
        String sql = dialect.showSchemas();
        List<String> databases = null;
        try {
            databases = sqlRunner.query(connection, sql, dialect.showDatabasesHandler());
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
        return databases;
    }

    /**
     * The dialect's foreign-key query lists the table's constraints, and its handler builds one
     * RestraintEntity per row.
     */
    @Override public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            List<RestraintEntity> result = sqlRunner.query(connection, dialect.showForeignKey(schema.trim(), tableName),
                    dialect.foreignHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Uses a create-or-replace statement, so an existing view of the same name is replaced rather
     * than causing an error.
     */
    @Override public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.createOrReplaceView(schema.trim(), viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Arguments are used positionally: dbName plays the schema role and falls back to the
     * connection's schema without trimming, while the argument named schema is trimmed and passed
     * as the view name.
     */
    @Override public void updateView(String catalog, String dbName, String schema, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(dbName)) {
                dbName = connection.getSchema();
            }
            String sql = dialect.createOrReplaceView(dbName, schema.trim(), viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Both failure sources are wrapped: SQLException from resolving the schema and IOException
     * from getData.
     */
    @Override public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.selectViewData(schema.trim(), viewName);
            return getData(sql);
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * The dialect's view handler reduces the query result to a single SQL string.
     */
    @Override public String getView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getView(schema.trim(), viewName);
            sql = sqlRunner.query(connection, sql, dialect.viewResultHandler());
            return sql;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Drops one view by schema and name.
     */
    @Override public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropView(schema.trim(), viewName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * One statement drops all of the listed columns together.
     */
    @Override public void dropColumns(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropColumn(schema.trim(), tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Uses the same modify statement as updateTable.
     */
    @Override public void updateTableColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.modifyColumn(schema.trim(), columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * One statement adds every column in the set.
     */
    @Override public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.addColumn(schema.trim(), columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

}
