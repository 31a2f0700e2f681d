/*
 * Exposes a TiDB connection as a manageable database source that browses tables and views, reads
 * column, key and index metadata, and runs DDL for tables, columns, indexes, keys and views.
 * Metadata reads go through JDBC DatabaseMetaData on the inherited connection and become column
 * metadata or string maps. Most writes and listings instead build SQL with the shared TiDBDialect
 * and run it through the shared SqlRunner on that same connection. Most methods first replace an
 * empty schema with the connection's current catalog; no method reads the catalog parameter.
 * SQLException and IOException are wrapped in BracketException, except in alterColumns, which
 * throws BracketRuntimeException.
 */
package org.gardavan.brackets.tidb;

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
 * 支持多种管理能力的TiDB数据源
 */
public class ManageableTiDBSource extends TiDBSource implements
        ManageableDbSource {
    private static final Logger logger = LoggerFactory.getLogger(ManageableTiDBSource.class);
    /**
     * Builds the TiDB-specific SQL text for the DDL, index, key, view and database-listing
     * statements of this instance, so every such method depends on this one object's output.
     */
    private TiDBDialect dialect = new TiDBDialect();
    /**
     * Runs the dialect's statements on the inherited connection: update for statements that change
     * structure, and query with a result handler from the dialect for listings.
     */
    private SqlRunner sqlRunner = new SqlRunner();

    public ManageableTiDBSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * With an empty schema, the parent's cached tablesDataObjects list is returned as it is.
     * Otherwise two new nodes are built for that schema. One lists the TABLE and SYSTEM TABLE
     * types, and the other lists VIEW. Their paths are the source URL followed by /Tables and
     * /Views.
     */
    @Override
    public List<DataObject> getChildrenDataObject(String schema) throws IOException {
        if (StringUtils.isEmpty(schema)) {
            return (List) tablesDataObjects;
        }
        List<DataObject> list = new ArrayList<>();
        TablesDataObject tdo = new TablesDataObject(String.format(
                "%s/Tables", getUrl()), schema, connection,
                new String[]{"TABLE", "SYSTEM TABLE"});
        list.add(tdo);

        tdo = new TablesDataObject(String.format("%s/Views", getUrl()),
                schema, connection, new String[]{"VIEW"});
        list.add(tdo);
        return list;
    }

    /**
     * Reads columns through JDBC getColumns. The schema, or the connection catalog when the schema
     * is empty, is passed as the JDBC catalog, and the connection's current schema is passed as
     * the schema pattern. JDBC treats tableName and "%" as LIKE patterns, so every column of each
     * matching table is collected. An unknown name gives a metadata object with an empty column
     * list rather than an error.
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            ResultSet rs = databaseMetaData.getColumns(
                    StringUtils.isEmpty(schema) ? connection.getCatalog() : schema, connection.getSchema(), tableName, "%");
            BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(tableName);
            List<BracketColumnMetadata> columns = new ArrayList<>();
            while (rs.next()) {
                BracketColumnMetadata column = new BracketColumnMetadata(rs.getString("COLUMN_NAME"));
                column.setOriginalType(rs.getString("TYPE_NAME"));
                // Only an exact "YES" marks the column nullable. Both "NO" and the empty string
                // that JDBC uses for unknown leave the setter uncalled.
                if ("YES".equals(rs.getString("IS_NULLABLE"))) {
                    column.setNullable(true);
                }
                // getInt returns 0 for SQL NULL, so a type with no size or digits reaches the
                // translator as 0. For a DECIMAL(10,2) column, DATA_TYPE is
                // java.sql.Types.DECIMAL, COLUMN_SIZE is 10 and DECIMAL_DIGITS is 2, and these
                // three values pick the mapped type.
                int dataType = rs.getInt("DATA_TYPE");
                int precision = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                column.setType(DBTypesTranslator.mapping2DataType(dataType,
                        precision, scale));
                column.setPrecision(precision);
                column.setScale(scale);
                // COLUMN_DEF holds the default as text and may be null when the column has no
                // default.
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
     * Because the drop runs before the create, an existing table of that name and its rows are
     * gone before the new definition is applied. If the create statement then fails, the old table
     * is not restored.
     */
    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            // 先删除表,然后创建表
            String dropSql = dialect.getDropTableSql(schema, tableMetadata.getName());
            sqlRunner.update(connection, dropSql, null);
            String sql = dialect.getCreateTableSql(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.getDropTableSql(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Sends the whole column set to the dialect's modifyColumn and runs the single statement it
     * returns; updateTableColumns follows the same path.
     */
    @Override
    public void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        tableMetadata.getColumns();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.modifyColumn(schema,tableMetadata);
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Runs caller-supplied SQL through the parent's getData. Only IOException is converted, and
     * unchecked exceptions pass through unchanged.
     */
    @Override
    public PlRowSet queryBySql(String queryDsl) throws BracketException {
        try {
            return getData(queryDsl);
        }catch (IOException e){
            throw new BracketException(e);
        }
    }

    /**
     * Same as the single-argument form, but the row limit is handed to getData, which decides how
     * it is applied.
     */
    @Override
    public PlRowSet queryBySql(String queryDsl, int limit) throws BracketException {
        try {
            return getData(queryDsl,limit);
        }catch (IOException e){
            throw new BracketException(e);
        }
    }

    /**
     * The listing is a SQL query from the dialect. The dialect's own result handler maps its rows,
     * and the unchecked cast expects that handler to produce a list of IndexEntity.
     */
    @Override
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            List<IndexEntity> result = (List<IndexEntity>)sqlRunner.query(connection, dialect.showIndex(schema,tableName), dialect.indexResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.getDropIndexSql(schema, tableName, indexName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Copies each row of JDBC getPrimaryKeys into a map from result column name to string value.
     * There is one row per key column, with columns such as COLUMN_NAME and KEY_SEQ.
     * EntityHandlerUtils then folds these maps into one PrimaryKeyEntity. A table without a
     * primary key hands that helper an empty list.
     */
    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            ResultSet primaryKeys = dbMetaData.getPrimaryKeys(schema,
                    connection.getSchema(), tableName);
            ResultSetMetaData metaData = primaryKeys.getMetaData();
            while (primaryKeys.next()) {
                Map<String, String> foreignKeyMap = new HashMap<>();
                // JDBC column indexes start at 1, so the loop runs from 1 up to the column count
                // inclusive. getString also turns numeric columns such as KEY_SEQ into text.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    foreignKeyMap.put(metaData.getColumnName(i),
                            primaryKeys.getString(i));
                }
                result.add(foreignKeyMap);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        return EntityHandlerUtils.primaryKeyEntitiesHandler(result);
    }

    /**
     * The dialect's view query and handler produce one map per view. getView depends on these maps
     * carrying the keys table_name and view_definition.
     */
    @Override
    public List<Map<String, String>> showViews(String catalog, String schema) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            List<Map<String, String>> result = (List<Map<String, String>>)sqlRunner.query(connection, dialect.showViews(schema),dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Scans every listed view and keeps the definition of the last one whose table_name equals
     * viewName exactly. When none matches, the empty string is returned rather than null.
     */
    @Override
    public String getView(String catalog, String schema, String viewName) throws BracketException {
        String sql = "";
        List<Map<String, String>> views = showViews(catalog, schema);
        for (Map<String, String> entity : views) {
            if (entity.get("table_name").equals(viewName)) {
                sql = entity.get("view_definition");
            }
        }
        return sql;
    }

    /**
     * Lists base and system tables, not views, through JDBC getTables with no table name pattern
     * given. Each row becomes a map from result column name, such as TABLE_NAME or TABLE_TYPE, to
     * its value read as a string.
     */
    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema) throws BracketException {
        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)){
                schema = connection.getCatalog();
            }
            dbMetaData = connection.getMetaData();
            String[] type = { "TABLE", "SYSTEM TABLE" };
            ResultSet tables = dbMetaData.getTables(schema, connection.getSchema(),
                    null, type);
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
     * An empty schema is written into the caller's own IndexEntity, so after the call that object
     * carries the connection catalog.
     */
    @Override
    public void addIndex(IndexEntity index) throws BracketException {
        try {
            if (StringUtils.isEmpty(index.getSchema())) {
                index.setSchema(connection.getCatalog());
            }
            String sql = dialect.addIndex(index.getSchema(), index.getTableName(), index.getType(),
                    index.getMethod(), index.getName(), index.getColumns());
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addPrimaryKey(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.addPrimaryKey(schema,tableName,columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    @Override
    public void dropPrimaryKey(String catalog, String schema,String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.dropPrimaryKey(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * As in addIndex, an empty schema is written into the caller's RestraintEntity. Only that
     * schema is trimmed before use. The foreign schema is passed as given and gets no default, so
     * the dialect receives it even when it is empty.
     */
    @Override
    public void addForeignKey(RestraintEntity restraint) throws BracketException {
        try {
            if (StringUtils.isEmpty(restraint.getSchema())) {
                restraint.setSchema(connection.getCatalog());
            }
            String sql = dialect.addForeignKey(restraint.getSchema().trim(),
                    restraint.getTable(), restraint.getColumn(), restraint.getForeignSchema(),
                    restraint.getForeignTable(), restraint.getForeignColumn(),
                    restraint.getOnDelete(), restraint.getOnUpdate());
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.dropForeignKey(schema, tableName, foreignKeyName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Lists databases with the dialect's query and handler. The catalog parameter plays no part,
     * and no schema default is applied here.
     */
    @Override
    public List<String> showSchema(String catalog) throws BracketException {
        String sql = dialect.showSchemas();
        List<String> databases = null;
        try {
            databases = (List<String>) sqlRunner.query(connection, sql, dialect.showDatabasesHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        return databases;
    }

    /**
     * Reads the foreign keys that this table imports through JDBC getImportedKeys, which returns
     * one row per referencing column. Every result column is copied into a string map, and
     * EntityHandlerUtils turns these maps into RestraintEntity objects. A table without foreign
     * keys hands that helper an empty list.
     */
    @Override
    public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            DatabaseMetaData dbMetaData = connection.getMetaData();
            ResultSet foreignKeys = dbMetaData.getImportedKeys(schema,
                    connection.getSchema(), tableName);
            ResultSetMetaData metaData = foreignKeys.getMetaData();
            while (foreignKeys.next()) {
                Map<String, String> foreignKeyMap = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    foreignKeyMap.put(metaData.getColumnName(i),
                            foreignKeys.getString(i));
                }
                result.add(foreignKeyMap);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        return EntityHandlerUtils.foreignKeysEntitiesHandler(result);
    }

    /**
     * The dialect's create-or-replace statement lets one call both create a new view and overwrite
     * an existing view of that name with viewSql.
     */
    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.createOrReplaceView(schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Here the database name arrives as dbName and falls back to the connection catalog. The
     * argument named schema is passed to createOrReplaceView in the position where createView
     * passes the view name.
     */
    @Override
    public void updateView(String catalog, String dbName, String schema, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(dbName)) {
                dbName = connection.getCatalog();
            }
            String sql = dialect.createOrReplaceView(dbName, schema, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Builds a select over the view and runs it through getData. An SQLException from reading the
     * catalog and an IOException from the query are both wrapped.
     */
    @Override
    public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.selectViewData(schema, viewName);
            return getData(sql);
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.dropView(schema, viewName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * All listed columns go into a single statement from the dialect, unlike alterColumns, which
     * runs one statement per column.
     */
    @Override
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.dropColumn(schema,tableName, columns);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Runs one dialect statement per column, in list order, so an empty list runs nothing. If a
     * statement fails, nothing here rolls back those already run. The SQLException is wrapped in
     * the unchecked BracketRuntimeException because this method declares no checked exception.
     */
    @Override
    public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            for(BracketColumnMetadata column : columns){
                String sql = dialect.alterColumn(schema, tableName, column);
                sqlRunner.update(connection, sql, null);
            }
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Same path as updateTable: a single modifyColumn statement covering the whole column set.
     */
    @Override
    public void updateTableColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.modifyColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * The dialect builds one statement from the column set, taking both the target table and the
     * new columns from it.
     */
    @Override
    public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getCatalog();
            }
            String sql = dialect.addColumn(schema,columnSetMetadata);
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }
}
