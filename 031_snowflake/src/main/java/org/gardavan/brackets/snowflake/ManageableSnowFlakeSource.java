/*
 * Carries out Snowflake management operations, using the connection, sqlRunner and dialect
 * inherited from its superclass. Most DDL methods work the same way: if the schema is missing they
 * take it from the live connection, ask the dialect to build the statement text, and run it
 * through sqlRunner.update without bind parameters. Lookups either send dialect-built queries
 * through a result handler or read JDBC DatabaseMetaData directly. Database names come from
 * connection.getCatalog(), not from the caller's catalog argument. Each SQLException is wrapped in
 * BracketException, except in createSchema and dropSchema, which throw BracketRuntimeException.
 */
package org.gardavan.brackets.snowflake;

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
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageableSnowFlakeSource extends SnowFlakeSource implements ManageableDbSource {
    private static final Logger logger = LoggerFactory.getLogger(ManageableSnowFlakeSource.class);

    /**
     * All state lives in the superclass; this subclass adds only a logger, so construction is a
     * straight hand-off.
     */
    public ManageableSnowFlakeSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /*
       获取表结构，包括表字段
       DESC TABLE "customer";
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            // A null or empty schema means "the connection's current schema", so callers can pass
            // "" to target the session default.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Runs DESC TABLE on catalog.schema.table and hands the rows to the dialect's
            // column-set handler. The cast is needed because sqlRunner.query returns a general
            // type.
            BracketColumnSetMetadata result = (BracketColumnSetMetadata) sqlRunner.query(connection, dialect.getTableSql(connection.getCatalog(), schema, tableName),
                    dialect.columnSetMetadataResultHandler());
            return result;

        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


    /**
     * 获取 schema下面的所有的表
     */
    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        // Answers with this source's own getChildren() listing, whatever schema is passed in.
        return this.getChildren();
    }


    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {
            // Same default-schema rule as getTable, so an empty schema creates the table in the
            // session's current schema.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The dialect emits CREATE OR REPLACE TABLE, so an existing table with the same name
            // is replaced rather than reported as a conflict.
            String sql = dialect.getCreateTableSql(connection.getCatalog(), schema, tableMetadata);
            sqlRunner.update(connection, sql, null);

        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Each column issues up to three statements in a fixed order: type, then nullability,
            // then default. Every statement runs at once, so an exception stops the loop with the
            // earlier statements already sent. An empty list sends nothing.
            for (BracketColumnMetadata column : columns) {
                // The type statement uses the column's originalType exactly as given, so any size
                // or precision must be part of that string.
                String sql = dialect.alterColumnType(connection.getCatalog(), schema, tableName, column);
                sqlRunner.update(connection, sql, null);
                // Always sent, because alterColumnNullable states the wanted nullability either
                // way (SET or DROP NOT NULL).
                String nullable = dialect.alterColumnNullable(connection.getCatalog(), schema, tableName, column);
                sqlRunner.update(connection, nullable, null);
                // alterDefault returns null when the column carries a non-empty default, and the
                // check below then skips it. Only columns with no default get ALTER ... DROP
                // DEFAULT; an existing default is never rewritten here.
                String alterDefault = dialect.alterDefault(connection.getCatalog(), schema, tableName, column);
                if (StringUtils.isNotEmpty(alterDefault)) {
                    sqlRunner.update(connection, alterDefault, null);
                }
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * 创建 库
     */
    @Override
    public void createSchema(String catalog, String name, String owner) {
        try {
            // The schema is created inside the connection's current catalog. This method declares
            // no checked exception, so the failure is wrapped in the unchecked
            // BracketRuntimeException.
            String sql = dialect.createSchema(connection.getCatalog(), name);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * 删除库
     */
    @Override
    public void dropSchema(String catalog, String name) {
        try {
            // Mirrors createSchema: drops catalog.name in the connection's current catalog and
            // wraps failures the same unchecked way.
            String sql = dialect.dropSchema(connection.getCatalog(), name);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * 删除表
     */
    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                // Here an empty schema falls back to connection.getCatalog(), and only schema and
                // table name reach getDropTableSql.
                schema = connection.getCatalog();
            }
            String sql = dialect.getDropTableSql(schema, tableName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public String getView(String catalog, String schema, String viewName) throws BracketException {
        try {
            // Builds SHOW VIEWS LIKE '<viewName>' IN catalog.schema and lets the dialect's view
            // handler turn the rows into a single String. The schema is passed as given, with no
            // fallback.
            String view = (String) sqlRunner.query(connection, dialect.showViews(connection.getCatalog(), schema, viewName), dialect.viewHandler());
            return view;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        List<BracketColumnMetadata> columns = tableMetadata.getColumns();
        try {
            if (StringUtils.isEmpty(schema)) {
                // As in dropTable, the fallback for an empty schema is the connection's catalog,
                // not its schema.
                schema = connection.getCatalog();
            }
            // One statement built by the dialect's modifyColumn from the schema and the whole
            // table metadata covers every column change. The columns list read above does not
            // affect it.
            String sql = dialect.modifyColumn(schema, tableMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PlRowSet queryBySql(String queryDsl) throws BracketException {
        try {
            // getData runs the text as given; its IOException is rewrapped so callers deal with a
            // single checked exception type.
            return this.getData(queryDsl);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PlRowSet queryBySql(String queryDsl, int limit) throws BracketException {
        try {
            // Same as the single-argument form, but the row cap is passed on to getData, which
            // decides how limit is applied.
            return this.getData(queryDsl, limit);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<Map<String, String>> showViews(String catalog, String schema) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                // An empty schema falls back to the connection's catalog.
                schema = connection.getCatalog();
            }
            // Uses the dialect's one-argument showViews, not the LIKE variant, so every view in
            // the schema is listed. The handler's result is cast unchecked to the list-of-maps
            // shape.
            List<Map<String, String>> result = (List<Map<String, String>>) sqlRunner.query(connection, dialect.showViews(schema), dialect.viewSetResultHandler());
            return result;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema) throws BracketException {
        DatabaseMetaData dbMetaData = null;
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            dbMetaData = connection.getMetaData();
            // Only ordinary and system tables are requested; views are listed by showViews
            // instead.
            String[] type = {"TABLE", "SYSTEM TABLE"};
            // A null name pattern matches every table in the connection's catalog and the resolved
            // schema.
            ResultSet tables = dbMetaData.getTables(connection.getCatalog(), schema, null, type);
            ResultSetMetaData metaData = tables.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (tables.next()) {
                Map<String, Object> map = new HashMap<>();
                // Copies each JDBC getTables column as a string keyed by its column name
                // (TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE and so on). JDBC indexes are
                // 1-based, hence i starts at 1. Numeric columns are also read as strings.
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
    public List<String> showSchema(String catalog) throws BracketException {
        List<String> databases = new ArrayList<String>();
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // A null schema pattern lists every schema of the connection's current catalog.
            // TABLE_SCHEM is the standard JDBC column holding each schema's name.
            ResultSet resultSet = metadata.getSchemas(connection.getCatalog(), null);
            while (resultSet.next()) {
                String name = resultSet.getString("TABLE_SCHEM");
                databases.add(name);
            }
            return databases;
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Shares createOrReplaceView with updateView, so creating over an existing view
            // replaces it instead of failing.
            String sql = dialect.createOrReplaceView(connection.getCatalog(), schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Same statement as createView, so updating a view that does not exist simply creates
            // it.
            String sql = dialect.createOrReplaceView(connection.getCatalog(), schema, viewName, viewSql);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // Reads the whole view with SELECT * through getData, so every row and column comes
            // back. Both SQL and I/O failures are wrapped.
            String sql = dialect.selectViewData(connection.getCatalog(), schema, viewName);
            return this.getData(sql);
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.dropView(connection.getCatalog(), schema, viewName);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // One ALTER TABLE ... DROP COLUMN per name, run in list order. An exception stops the
            // loop with earlier columns already dropped.
            for (String column : columns) {
                String sql = dialect.dropColumn(connection.getCatalog(), schema, tableName, column);
                sqlRunner.update(connection, sql, null);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateTableColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            // Unlike updateTable, an empty schema here falls back to connection.getSchema(), then
            // the same single modifyColumn statement runs.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            String sql = dialect.modifyColumn(schema, columnSetMetadata);
            sqlRunner.update(connection, sql, null);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }
            // The table name comes from the metadata itself. Each column is added by its own
            // statement built through buildColumn, so NOT NULL and DEFAULT clauses are included.
            for (BracketColumnMetadata column : columnSetMetadata.getColumns()) {
                String sql = dialect.addColumn(connection.getCatalog(), schema, columnSetMetadata.getName(), column);
                sqlRunner.update(connection, sql, null);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }


}
