/*
 * Manages objects in a DM8 database through the inherited JDBC connection. Metadata reads such as
 * columns, primary keys, foreign keys and tables go straight to DatabaseMetaData; index, view and
 * schema listings and every change statement use SQL text built by the DM8Dialect field and run
 * through the shared SqlRunner. Almost every method first replaces an empty schema argument with
 * the connection's current schema, so a caller can pass null or "" to mean the session default.
 * SQLExceptions are wrapped in BracketException, except createTable and alterColumns, which wrap
 * them in the unchecked BracketRuntimeException. The catalog arguments are never read; where a
 * catalog is needed, the connection's own catalog is used.
 */
package org.gardavan.brackets.dm8;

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
import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.rdb.TablesDataObject;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBTypesTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ManageableDM8Source class.</p>
 *
 */
public class ManageableDM8Source extends DM8Source implements ManageableDbSource {
    private static final Logger logger = LoggerFactory.getLogger(ManageableDM8Source.class);
    /**
     * Builds the SQL text for every change statement and for the index, view and schema queries,
     * so DM8 syntax lives in one place.
     */
    private DM8Dialect dialect = new DM8Dialect();
    /**
     * Every statement goes through this runner with the same connection, so all the methods share
     * that connection's transaction and autocommit state; it is protected, so subclasses can reach
     * or replace it.
     */
    protected SqlRunner sqlRunner = new SqlRunner();

    /**
     * <p>Constructor for ManageableDM8Source.</p>
     *
     * @param connectionSettings a {@link org.gardavan.brackets.ds.DataSourceConnectionSettings} object.
     * @param dataSourceContext  a {@link org.gardavan.brackets.ds.DataSourceContext} object.
     */
    public ManageableDM8Source(DataSourceConnectionSettings connectionSettings,
                               DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * <p>getChildrenDataObject.</p>
     *
     * @param schema a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws java.io.IOException if any.
     */
    public List<DataObject> getChildrenDataObject(String schema) throws IOException {
        // A null or empty schema returns the inherited tablesDataObjects list itself, cast without
        // a copy, instead of building new nodes.
        if (StringUtils.isEmpty(schema)) {
            return (List) tablesDataObjects;
        }
        List<DataObject> list = new ArrayList<>();
        // Returns two nodes under the source URL: for a URL "u" these are "u/Tables", covering
        // TABLE and SYSTEM TABLE types, and "u/Views", covering VIEW.
        TablesDataObject tdo = new TablesDataObject(String.format("%s/Tables",
                getUrl()), schema, connection, new String[]{"TABLE", "SYSTEM TABLE"});
        list.add(tdo);
        tdo = new TablesDataObject(String.format("%s/Views",
                getUrl()), schema, connection, new String[]{"VIEW"});

        list.add(tdo);
        return list;
    }


    /**
     * <p>getTable.</p>
     *
     * @param catalog   a {@link java.lang.String} object.
     * @param schema    a {@link java.lang.String} object.
     * @param tableName a {@link java.lang.String} object.
     * @return a {@link BracketColumnSetMetadata} object.
     * @throws org.gardavan.brackets.exception.BracketException if any.
     */
    public BracketColumnSetMetadata getTable(String catalog, String schema,
                                             String tableName)
            throws BracketException {
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            // The catalog argument is ignored in favour of the connection's catalog. Under JDBC
            // the table name is a pattern, so "_" or "%" in it match other tables, and "%" selects
            // every column.
            ResultSet rs = databaseMetaData.getColumns(connection.getCatalog(),
                    StringUtils.isEmpty(schema) ? connection.getSchema() : schema, tableName, "%");
            BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(tableName);
            List<BracketColumnMetadata> columns = new ArrayList<>();
            // An unknown table yields no rows, so the result is an empty column list rather than
            // an error.
            while (rs.next()) {
                BracketColumnMetadata column = new BracketColumnMetadata(rs.getString("COLUMN_NAME"));
                column.setOriginalType(rs.getString("TYPE_NAME"));
                // Nullable is only ever set to true; "NO" or an empty value leave the column's
                // default flag untouched.
                if ("YES".equals( rs.getString("IS_NULLABLE"))) {
                    column.setNullable(true);
                }
                // getInt returns 0 for SQL NULL, so a missing size or digit count becomes
                // precision 0 or scale 0 here.
                int dataType = rs.getInt("DATA_TYPE");
                int precision = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                // The generic type comes from the JDBC type code together with size and scale, for
                // example a DECIMAL column with size 10 and 2 decimal digits passes (DECIMAL, 10,
                // 2), while the DM8 type name is kept separately as the original type.
                column.setType(DBTypesTranslator.mapping2DataType(dataType, precision, scale));
                column.setPrecision(precision);
                column.setScale(scale);
                column.setDefaultValue(rs.getString("COLUMN_DEF"));
                columns.add(column);
            }
            columnSetMetadata.setColumns(columns);
            return columnSetMetadata;
        } catch (SQLException e) {
            throw new BracketException(e.getMessage(), e);
        }
    }


    /**
     * <p>createTable.</p>
     *
     * @param catalog       a {@link java.lang.String} object.
     * @param schema        a {@link java.lang.String} object.
     * @param tableMetadata a {@link BracketColumnSetMetadata} object.
     */
    public void createTable(String catalog, String schema,
                            BracketColumnSetMetadata tableMetadata) {
        try {
            // Resolving the schema before building the SQL means the statement always names an
            // explicit schema.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.getCreateTableSql(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            // Unlike most methods here, a failure is thrown unchecked, so callers are not forced
            // to catch it.
            throw new BracketRuntimeException(e);
        }
    }


    /**
     * {@inheritDoc}
     *
     */
    public void dropTable(String catalog, String schema,
                          String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The dialect turns the schema and table name into the DROP statement, which runs at
            // once on the shared connection.
            String sql = dialect.getDropTableSql(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void updateTable(String catalog, String schema,
                            BracketColumnSetMetadata tableMetadata)
            throws BracketException {
        tableMetadata.getColumns();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Builds the same column change as updateTableColumns from the whole column set.
            String sql = dialect.modifyColumn(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    /**
     * {@inheritDoc}
     * @param queryDsl
     */
    public PlRowSet queryBySql(String queryDsl) throws BracketException {
        try {
            // Delegates to the inherited getData and wraps its IOException so that callers see
            // only BracketException.
            return getData(queryDsl);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @param queryDsl
     * @param limit
     */
    public PlRowSet queryBySql(String queryDsl, int limit) throws BracketException {
        try {
            // Same as the one-argument form, passing the row limit on to getData.
            return getData(queryDsl, limit);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }


    /**
     * {@inheritDoc}
     *
     */
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Indexes are listed first because their names are needed to fetch columns; each index
            // then costs one more query, so a table with three indexes runs four queries.
            List<IndexEntity> indexes = sqlRunner.query(connection, dialect.showIndex(schema, tableName), dialect.indexResultHandler());
            for (IndexEntity index : indexes) {
                String indexName = index.getName();
                String columnsSql = dialect.indexColumns(schema, tableName, indexName);
                List<String> columns = sqlRunner.query(connection, columnsSql, dialect.indexColumnsHandler());
                // Fills the column list on the same objects that are returned, so the list holds
                // complete indexes.
                index.setColumns(columns);
            }
            return indexes;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Only the SQL differs per operation; schema resolution and execution follow the same
            // pattern as the other change methods.
            String sql = dialect.getDropIndexSql(schema, tableName, indexName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    /**
     * {@inheritDoc}
     *
     */
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Each row of the JDBC primary key result becomes a map from result column label to
            // its string value; a composite key gives one row, and thus one map, per key column.
            ResultSet primaryKeys = dbMetaData.getPrimaryKeys(connection.getCatalog(), schema, tableName);
            ResultSetMetaData metaData = primaryKeys.getMetaData();
            while (primaryKeys.next()) {
                Map<String, String>  primaryKeyMap = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    primaryKeyMap.put(metaData.getColumnName(i), primaryKeys.getString(i));
                }
                result.add(primaryKeyMap);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        // The raw maps are turned into one PrimaryKeyEntity by the shared handler; an empty list
        // is passed on when the table has no primary key.
        return EntityHandlerUtils.primaryKeyEntitiesHandler(result);
    }

    /**
     * {@inheritDoc}
     *
     */
    public List<Map<String, String>> showViews(String catalog,  String schema) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The dialect supplies both the query and the row handler, so the map keys depend on
            // that handler.
            List<Map<String, String>> result = sqlRunner.query(connection, dialect.showViews(schema), dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getView(String catalog, String schema, String viewName) throws BracketException {
        String sql = "";
        List<Map<String, String>> views = showViews(catalog, schema);
        for (Map<String, String> entity : views) {
            // Scans every view in the schema; with no match the result stays "", and if several
            // entries share the name, the last one's definition wins.
            if (entity.get("table_name").equals(viewName)) {
                sql = entity.get("view_definition");
            }
        }
        return sql;
    }


    /**
     * {@inheritDoc}
     *
     */
    public List<Map<String, Object>> getTables(String catalog,  String schema) throws BracketException {
        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            dbMetaData = connection.getMetaData();
            String[] type = {"TABLE", "SYSTEM TABLE"};
            // A null name pattern matches all tables; views are excluded by the type filter.
            ResultSet tables = dbMetaData.getTables(connection.getCatalog(), schema, null, type);
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String, Object>  map = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Every column is read with getString, so numeric metadata also ends up as
                    // strings in the map.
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
     * {@inheritDoc}
     *
     */
    public void addIndex(IndexEntity index) throws BracketException {
        try {
            // Writes the resolved schema back into the caller's IndexEntity, so the object keeps
            // the default schema after the call.
            if (StringUtils.isEmpty(index.getSchema())) {
                index.setSchema(connection.getSchema());
            }
            // The index type, name and column list go straight to the dialect, which decides how
            // they appear in the statement.
            String sql = dialect.addIndex(index.getSchema(), index.getTableName(),
                    index.getType(), index.getName(), index.getColumns());
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void addPrimaryKey(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The whole column list goes into one statement, so a two-column list makes a single
            // composite key, not two keys.
            String sql = dialect.addPrimaryKey(schema, tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void dropPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Only schema and table are passed, so the dialect must find the key without a
            // constraint name.
            String sql = dialect.dropPrimaryKey(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void addForeignKey(RestraintEntity restraint) throws BracketException {
        try {
            if (StringUtils.isEmpty(restraint.getSchema())) {
                // Like addIndex, this changes the schema on the caller's RestraintEntity.
                restraint.setSchema(connection.getSchema());
            }
            // Only the local schema is trimmed before use; the foreign schema and the other fields
            // are passed as given.
            String sql = dialect.addForeignKey(restraint.getSchema().trim(), restraint.getTable(), restraint.getColumn(),
                    restraint.getForeignSchema(), restraint.getForeignTable(), restraint.getForeignColumn(), restraint.getOnDelete(),
                    restraint.getOnUpdate());
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
           throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropForeignKey(schema, tableName, foreignKeyName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    /**
     * {@inheritDoc}
     *
     */
    public List<String> showSchema(String catalog) throws BracketException {
        // The catalog argument is not used; the dialect's query and handler list the schemas
        // visible to the connection.
        String sql = dialect.showSchemas();
        List<String> databases = null;
        try {
            databases = sqlRunner.query(connection, sql, dialect.showDatabasesHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        return databases;
    }

    /**
     * {@inheritDoc}
     *
     */
    public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            DatabaseMetaData dbMetaData = connection.getMetaData();
            // getImportedKeys returns the foreign keys declared on this table, one row per
            // referencing column, each with the table it points to.
            ResultSet foreignKeys = dbMetaData.getImportedKeys(connection.getCatalog(), schema, tableName);
            ResultSetMetaData metaData = foreignKeys.getMetaData();
            while (foreignKeys.next()) {
                Map<String, String> foreignKeyMap = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    foreignKeyMap.put(metaData.getColumnName(i), foreignKeys.getString(i));
                }
                //为了数据库统一给scheme复制属性
                foreignKeyMap.put("PKTABLE_CAT", foreignKeyMap.get("PKTABLE_SCHEM"));
                // Each row's map, with the catalog slot already filled from the schema, is
                // collected for the shared handler below.
                result.add(foreignKeyMap);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        // Converts the collected rows into RestraintEntity objects; a table without foreign keys
        // gives an empty input list.
        return EntityHandlerUtils.foreignKeysEntitiesHandler(result);
    }

    /**
     * {@inheritDoc}
     *
     */
    public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The view body is handed to the dialect as given, so the caller must supply a full
            // SELECT.
            String sql = dialect.createView(schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void updateView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        // Drops before creating, and the two steps are separate statements: if the new definition
        // fails, the old view is already gone.
        dropView(catalog, schema, viewName);
        createView(catalog, schema, viewName, viewSql);
    }

    /**
     * {@inheritDoc}
     *
     */
    public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Reads all of the view's data through the same getData path used by queryBySql.
            String sql = dialect.selectViewData(schema, viewName);
            return getData(sql);
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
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
     * {@inheritDoc}
     *
     */
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // All listed columns are dropped by one dialect statement, not one statement per
            // column.
            String sql = dialect.dropColumn(schema, tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    /** {@inheritDoc} */
    public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Each column takes three statements in order: type change, default value, then
            // nullability; a failure partway leaves earlier columns and steps already applied and
            // surfaces as an unchecked exception.
            for (BracketColumnMetadata column : columns) {
                String sql = dialect.alterColumn(schema, tableName, column);
                sqlRunner.update(connection, sql, null);
                String alterDefault = dialect.alterColumnDefaultValue(schema, tableName, column);
                sqlRunner.update(connection, alterDefault, null);
                String alterNullable = dialect.alterColumnNullable(schema, tableName, column);
                sqlRunner.update(connection, alterNullable, null);
            }
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    public void  updateTableColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Identical to updateTable: one statement built from the full column set.
            String sql = dialect.modifyColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /** {@inheritDoc} */
    public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata)
            throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // New columns come from the whole column set, so every column in it is treated as one
            // to add.
            String sql = dialect.addColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }



}
