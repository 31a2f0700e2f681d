/*
 * Oracle schema management over the inherited JDBC connection: it reads tables, columns, keys,
 * indexes, views and schemas, and it changes them. Reads use either JDBC DatabaseMetaData or a
 * query built by OracleDialect whose rows a dialect handler converts. Writes have OracleDialect
 * build DDL text and SqlRunner execute it with no parameters. Every SQLException, and the
 * IOException from the inherited getData, is rethrown as BracketException. Where a schema is
 * needed, an empty argument falls back to the connection's current schema, and several methods
 * always use that current schema.
 */
package org.gardavan.brackets.oracle;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBTypesTranslator;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits connection, getUrl(), getData and tablesDataObjects from OracleSource and adds the
 * management operations.
 */
public class ManageableOracleSource extends OracleSource implements ManageableDbSource {

    private static final Logger logger= LoggerFactory.getLogger(ManageableOracleSource.class);

    /**
     * One dialect and one runner per instance, shared by every method below.
     */
    private OracleDialect dialect = new OracleDialect();
    private SqlRunner sqlRunner = new SqlRunner();

    public ManageableOracleSource(DataSourceConnectionSettings connectionSettings,
                                DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        // With no schema, the inherited table list is returned as is, through a raw cast, rather
        // than being grouped.
        if (StringUtils.isEmpty(schema)) {
            return (List) tablesDataObjects;
        }
        List<DataObject> list=new ArrayList<>();

        // Builds two grouping objects under the source URL, "<url>/Tables" covering types TABLE
        // and SYSTEM TABLE, and "<url>/Views" covering VIEW.
        OracleTablesDataObject tdo=new OracleTablesDataObject(String.format("%s/Tables", getUrl()), schema,connection,"TABLE","SYSTEM TABLE");
        list.add(tdo);
        tdo=new OracleTablesDataObject(String.format("%s/Views", getUrl()), schema,connection,"VIEW");
        list.add(tdo);
        return list;
    }

    @Override
    public String toSql(SelectorDefinition selectorDefinition) {
       String sql="";
        try {
            // A translation failure returns the empty string instead of throwing, so callers must
            // treat "" as no SQL.
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition, SqlDialectType.ORACLE);
        } catch (MoqlException e) {

            return sql;
        }
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) throws BracketException {

        // Oracle stores unquoted identifiers in upper case, so "emp" must become "EMP" to match
        // the metadata. A null tableName throws NullPointerException here.
        tableName=tableName.toUpperCase(Locale.ROOT);

        try {

            DatabaseMetaData databaseMetaData = connection.getMetaData();
            // The catalog argument is not used; the connection's catalog is passed instead. "%"
            // selects every column of the table.
            ResultSet rs = databaseMetaData.getColumns(connection.getCatalog(),
                    StringUtils.isEmpty(schema) ? connection.getSchema() : schema,
                    tableName, "%");
            try {
            // Columns keep the driver's result order, which JDBC defines as ordinal position
            // within one table.
            BracketColumnSetMetadata columnSetMetadata=new BracketColumnSetMetadata(tableName);
            List<BracketColumnMetadata> columns = new ArrayList<>();
            while (rs.next()) {
                BracketColumnMetadata column = new BracketColumnMetadata(rs.getString("COLUMN_NAME"));
                //类型中的数据长度删掉
                String type=rs.getString("TYPE_NAME");
                // Strips a length suffix from the type name, so "TIMESTAMP(6)" is stored as
                // "TIMESTAMP". The precision is kept separately below.
                if (type.contains("(")){
                    type=type.substring(0,type.indexOf("("));
                }
                column.setOriginalType(type);
                // Only an exact "YES" sets nullable. "NO" or an empty value leaves the column's
                // nullable flag untouched.
                if("YES".equals(rs.getString("IS_NULLABLE"))){
                    column.setNullable(true);
                }
                // getInt returns 0 for SQL NULL, so a column with no DECIMAL_DIGITS gets scale 0.
                int dataType=rs.getInt("DATA_TYPE");
                int precision=rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                // The generic type comes from the JDBC type code together with size and scale, not
                // from the Oracle type name.
                column.setType(DBTypesTranslator.mapping2DataType(dataType, precision, scale));
                column.setPrecision(precision);
                column.setScale(scale);
                column.setDefaultValue(rs.getString("COLUMN_DEF"));
                columns.add(column);
            }
            columnSetMetadata.setColumns(columns);

            return columnSetMetadata;
            } finally {
                rs.close();
            }
        } catch (SQLException e) {

            throw new BracketException(e.getMessage(),e);
        }

    }

    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {


        try {
            // The catalog and schema arguments are not passed on; the DDL comes only from the
            // table metadata.
            String sql= dialect.getCreateTableSql(tableMetadata);

            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }


    }

    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            String sql= dialect.getDropTableSql(tableName);
            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }


    }

    @Override
    public void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {

        try {
            // Issues the same column-modify DDL as updateTableColumns, always against the
            // connection's current schema.
            String sql= dialect.modifyColumn(connection.getSchema(), tableMetadata);
            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public PlRowSet queryBySql(String queryDsl) throws BracketException {
       try {

          // Runs the query through the inherited getData and converts its IOException.
          return getData(queryDsl);

        } catch (IOException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public PlRowSet queryBySql(String constanceName, int limit) throws BracketException {
        try {

            // Same as the one-argument form, but getData applies the row limit.
            return getData(constanceName,limit);

        } catch (IOException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public List<IndexEntity> showIndex(String catalog,
                                       String schema,
                                       String tableName) throws BracketException {
        // Upper-cased for the same reason as in getTable. The catalog and schema arguments are not
        // used.
        tableName=tableName.toUpperCase(Locale.ROOT);
        try {

            // The dialect's index query runs, and its handler turns the rows into IndexEntity
            // objects; the cast is unchecked.
            List<IndexEntity> result = (List<IndexEntity>) sqlRunner.query(connection,dialect.showIndex(tableName),
                    dialect.indexResultHandler());
            return result;

        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void dropIndex(String catalog,
                          String schema,
                          String tableName,
                          String indexName) throws BracketException {

        try {
            // Only the index name reaches the DDL; the table, catalog and schema arguments are not
            // used.
            String sql=dialect.dropIndex(indexName);
            sqlRunner.update(connection,sql,null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog,
                                           String schema,
                                           String tableName) throws BracketException {
        List<Map<String, String>> result =new ArrayList<>();
        tableName=tableName.toUpperCase(Locale.ROOT);
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            // Looks up the table in the connection's catalog and current schema, not the
            // arguments.
            ResultSet primaryKeys = dbMetaData.getPrimaryKeys(connection.getCatalog(), connection.getSchema(), tableName);
            try {
            ResultSetMetaData metaData = primaryKeys.getMetaData();
            while (primaryKeys.next()) {
                // Each primary-key row becomes a map from column label to string value. A
                // composite key yields one map per key column.
                Map<String, String> foreignKeyMap = new HashMap<>();
                // JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount().
                for (int i = 1; i <=metaData.getColumnCount(); i++) {
                    foreignKeyMap.put(metaData.getColumnName(i), primaryKeys.getString(i));
                }
                result.add(foreignKeyMap);
            }
            } finally {
                primaryKeys.close();
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
        // The raw row maps are turned into a PrimaryKeyEntity here. An empty list is passed on
        // when the table has no key.
        return EntityHandlerUtils.primaryKeyEntitiesHandler(result);
    }

    @Override
    public List<Map<String, String>> showViews(String catalog, String schema) throws BracketException {
        try {
            // Lists views in the connection's current schema. The row shape is whatever
            // viewSetResultHandler produces.
            List<Map<String, String>> result = (List<Map<String, String>>) sqlRunner.query(connection,
                    dialect.showViews(connection.getSchema()),
                                dialect.viewSetResultHandler());
            return result;

        } catch (SQLException e) {
            throw new BracketException(e);

        }


    }

    @Override
    public String getView(String catalog, String schema, String viewName) throws BracketException {
        try {
            // Returns the view text as a String, as produced by viewResultHandler for the view in
            // the current schema.
            String sql = (String) sqlRunner.query(connection,
                    dialect.getView(connection.getSchema(), viewName),
                    dialect.viewResultHandler());
            return sql;

        } catch (SQLException e) {
            throw new BracketException(e);

        }

    }

    @Override
    public List<Map<String,Object>> getTables(String catalog, String schema) throws BracketException {

        DatabaseMetaData dbMetaData =null;
        try {
            dbMetaData = connection.getMetaData();

            // Only ordinary tables are listed; views and system tables are excluded.
            String[] type = {"TABLE" };
            // A null name pattern matches every table in the current schema.
            ResultSet tables = dbMetaData.getTables(connection.getCatalog(), connection.getSchema(), null, type);
            try {
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String,Object> map=new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Every value is read with getString, so the Object-typed maps hold only
                    // strings or nulls.
                    map.put(metaData.getColumnName(i), tables.getString(i));
                }
                result.add(map);
            }
            return result;
            } finally {
                tables.close();
            }
        } catch (SQLException e) {
            throw new BracketException(e);

        }


    }

    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema, String pattern) throws BracketException {
        DatabaseMetaData dbMetaData =null;
        try {
            dbMetaData = connection.getMetaData();
            String[] type = {"TABLE" };
            // JDBC name patterns use '%' as the wildcard
            ResultSet tables = dbMetaData.getTables(connection.getCatalog(), connection.getSchema(), pattern+"%", type);
            try {
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String,Object> map=new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    map.put(metaData.getColumnName(i), tables.getString(i));
                }
                result.add(map);
            }
            return result;
            } finally {
                tables.close();
            }
        } catch (SQLException e) {
            throw new BracketException(e);

        }
    }

    @Override
    public void addIndex(IndexEntity index) throws BracketException {

        try {
            // A type of "normal" in any case is replaced by the empty string on the caller's
            // entity before the SQL is built. A null type throws NullPointerException.
            if(index.getType().equalsIgnoreCase("normal")){
                index.setType("");
            }
            // The table name is upper-cased, while the index name and columns pass through
            // unchanged.
            String sql = dialect.addIndex(index.getType(), index.getTableName().toUpperCase(Locale.ROOT),index.getName(), index.getColumns() );
            sqlRunner.update(connection, sql, null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }


    }

    @Override
    public void addPrimaryKey(String catalog, String schema, String tableName, List<String> fields) throws BracketException {
        try {
            // An empty schema falls back to the session's current schema.
            if (StringUtils.isEmpty(schema)) {
                schema=connection.getSchema();
            }
            String sql = dialect.addPrimaryKey(schema, tableName.toUpperCase(Locale.ROOT),fields );
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void dropPrimaryKey(String catalog, String schema, String tableName) throws BracketException {

        try {
            // Unlike addPrimaryKey, this uses the current schema and does not upper-case the table
            // name.
            String sql= dialect.dropPrimaryKey(connection.getSchema(),tableName);
            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void addForeignKey(RestraintEntity restraint) throws BracketException {
        try {
            // Writes the fallback schema back into the caller's RestraintEntity, so the change
            // stays visible after the call.
            if (StringUtils.isEmpty(restraint.getSchema())){
                restraint.setSchema(connection.getSchema());
            }
            // The schema is trimmed, so stray surrounding spaces do not reach the DDL.
            String sql = dialect.addForeignKey(restraint.getSchema().trim(),restraint.getTable(),
                    restraint.getColumn(),restraint.getForeignTable(),
                    restraint.getOnDelete(), restraint.getForeignColumn());
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName) throws BracketException {
        try {
            // Only the table and constraint names reach the DDL; catalog and schema are not used.
            String sql = dialect.dropForeignKey(tableName,foreignKeyName );
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public List<String> showSchema(String catalog) throws BracketException {
        // The SQL is built outside the try block because building it throws no SQLException.
        String sql = dialect.showSchemas();
        try {
            List<String> databases = (List<String>) sqlRunner.query(connection, sql, dialect.showDatabasesHandler());
            return databases;
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {

        // Upper-cased like the other lookups; the empty-schema fallback follows.
        tableName=tableName.toUpperCase(Locale.ROOT);
        try {
            if (StringUtils.isEmpty(schema)) {
                schema=connection.getSchema();
            }
            String sql = dialect.showForeignKey(schema, tableName);

            List<RestraintEntity> result = (List<RestraintEntity>) sqlRunner.query(connection, sql,
                    dialect.foreignKeyResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            // Uses create-or-replace, so an existing view of the same name is replaced rather than
            // causing an error.
            String sql=dialect.createOrReplaceView(connection.getSchema(), viewName,viewSql);
            sqlRunner.update(connection,sql,null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void updateView(String catalog, String schema, String name, String viewSql) throws BracketException {
        try {
            // Produces the same statement as createView, so it also creates the view if it does
            // not exist.
            String sql= dialect.createOrReplaceView(connection.getSchema(), name, viewSql);
            sqlRunner.update(connection,sql,null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }


    @Override
    public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {

        try {
            if(StringUtils.isEmpty(schema)){
                schema=connection.getSchema();
            }
            // The dialect builds the select on the view, which then runs through getData like any
            // other query.
            String sql= dialect.selectViewData(schema,viewName);
            return getData(sql);
        } catch (IOException | SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {

        try {
            if(StringUtils.isEmpty(schema)){
                schema=connection.getSchema();
            }
            String sql= dialect.dropView(schema, viewName);
            sqlRunner.update(connection,sql,null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {

            // Every listed column goes into a single statement built by the dialect; the schema
            // argument is not used.
            String sql= dialect.dropColumn(tableName, columns);
            sqlRunner.update(connection,sql,null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void updateTableColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {

        try {
            // Identical to updateTable: the column-modify DDL in the current schema.
            String sql= dialect.modifyColumn(connection.getSchema(), columnSetMetadata);
            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            // The dialect builds the add-column DDL from the metadata alone, without the catalog
            // or schema arguments.
            String sql= dialect.addColumn(columnSetMetadata);
            sqlRunner.update(connection,sql,null);


        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }

    @Override
    public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) throws BracketException {

        try {
            if (StringUtils.isEmpty(schema)){
                schema=connection.getSchema();
            }
            // Snapshots the current columns before any change, so nullability is compared with the
            // table's state before this call. getTable upper-cases the name itself.
            List<BracketColumnMetadata> oldColumns = getTable(catalog, schema, tableName).getColumns();


            for (BracketColumnMetadata column:columns){

                // Each column is altered by its own statement, in list order. If one fails, the
                // earlier ones stay applied and the rest are skipped.
                String sql= dialect.alterColumn(schema, tableName, column);

                sqlRunner.update(connection,sql,null);
                for (BracketColumnMetadata oldColumn:oldColumns){
                    // Names compare case-sensitively, so "age" does not match the "AGE" the driver
                    // reports. If old nullable is true and new is false, a second statement runs
                    // for that column.
                    if(column.getName().equals(oldColumn.getName())&&column.isNullable()!=oldColumn.isNullable()){
                        String alterNotNullSql = dialect.alterNullInfo(schema, tableName, column);
                        sqlRunner.update(connection,alterNotNullSql,null);
                    }
                }
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }
}
