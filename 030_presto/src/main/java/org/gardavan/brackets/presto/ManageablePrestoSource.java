/*
 * Adds management operations to the Presto source: listing catalogs and schemas, building the
 * catalog level of the browse tree, and running DDL for schemas, views, tables and columns. Each
 * operation asks PrestoDialect for a SQL string. It then runs that string on the inherited
 * connection, either directly through a Statement or through a SqlRunner update, so open() must
 * have set the connection first. Table structure is read back through JDBC DatabaseMetaData rather
 * than through SQL. Checked SQLExceptions are wrapped in BracketException or
 * BracketRuntimeException, depending on what the interface method declares.
 */
package org.gardavan.brackets.presto;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBTypesTranslator;
import org.gardavan.datax.util.jdbc.DBUtils;

public class ManageablePrestoSource extends PrestoSource
        implements ManageableDbSource {

    public ManageablePrestoSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Shared by every DDL method; each call hands it the current connection and one statement.
     */
    private SqlRunner sqlRunner = new SqlRunner();

    /**
     * Builds every SQL string this class sends to the server.
     */
    PrestoDialect dialect = new PrestoDialect();


    /**
     * Runs the dialect's SHOW CATALOGS and collects the Catalog column of each row, in the order
     * the server returns them; an empty result gives an empty list.
     */
    @Override
    public List<String> showCatalogs() throws BracketException {
        List<String> catalogs = new ArrayList<>();


        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = this.connection.createStatement();
            resultSet = stmt.executeQuery(dialect.showCatalog());
            while (resultSet.next()) {
                String catalog = resultSet.getString("Catalog");
                catalogs.add(catalog);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        } finally {
            // Close failures are swallowed so they cannot replace the result or the exception from
            // the try block.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e2) {
                // do nothing
            }
        }
        return catalogs;
    }

    /**
     * Same pattern as showCatalogs, reading the Schema column of SHOW SCHEMAS FROM the given
     * catalog.
     */
    @Override
    public List<String> showSchema(String catalog) throws BracketException {

        List<String> schemas = new ArrayList<>();
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = this.connection.createStatement();
            resultSet = stmt.executeQuery(dialect.showSchemas(catalog));
            while (resultSet.next()) {
                String schema = resultSet.getString("Schema");
                schemas.add(schema);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e2) {
                // do nothing
            }
        }

        return schemas;
    }

    /**
     * Delegates to showSchema, so both return the same list.
     */
    @Override
    public List<String> querySchema(String catalog) throws BracketException {

        return showSchema(catalog);
    }

    /**
     * Lists catalogs with showCatalogs and wraps each in a PrestoCatalogDataObject that shares
     * this source's connection, making catalogs the first level under the source.
     */
    @Override
    public List<DataObject> getChildren() {
        List<DataObject> children = new LinkedList<DataObject>();

        try {

            List<String> catalogs = showCatalogs();
            for (String catalog : catalogs) {
                // Child URLs extend the source URL by one segment, e.g. base plus catalog hive
                // gives base/hive; the lower levels append schema, Tables or Views, and table name
                // the same way.
                String url = String.format("%s/%s", this.getUrl(), catalog);
                children.add(new PrestoCatalogDataObject(catalog, url,
                        this.connection));
            }
        } catch (BracketException e) {
            // getChildren declares no checked exception, so the failure is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return children;
    }

    /**
     * The schema argument is not used; the result is the full catalog list.
     */
    @Override
    public List<DataObject> getChildrenDataObject(String schema) {

        return getChildren();
    }

    /**
     * The owner argument is not placed in the statement; only catalog and name reach CREATE
     * SCHEMA.
     */
    @Override
    public void createSchema(String catalog, String name, String owner) {
        String sql = dialect.addSchema(catalog, name);

        try {
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }

    }

    @Override
    public void dropSchema(String catalog, String name) {
        String sql = dialect.dropSchema(catalog, name);

        try {
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Uses CREATE OR REPLACE VIEW, so it succeeds whether or not the view exists; updateView sends
     * the same statement.
     */
    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql)
            throws BracketException {
        try {
            String sql = dialect.createOrReplaceView(catalog, schema, viewName,
                    viewSql);
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateView(String catalog, String schema, String name, String viewSql)
            throws BracketException {
        try {
            String sql = dialect.createOrReplaceView(catalog, schema, name, viewSql);
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            String sql = dialect.dropView(catalog, schema, viewName);
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }

    }


    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
            throws BracketException {
        try {
            String sql = dialect.getCreateTableSql(catalog, schema, tableMetadata);
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName)
            throws BracketException {
        try {
            String sql = dialect.getDropTableSql(catalog, schema, tableName);
            this.sqlRunner.update(this.connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Sends one ALTER TABLE ... DROP COLUMN per entry, in list order. An empty list sends nothing.
     * If one statement fails, the loop stops and the statements before it have already been sent.
     */
    @Override
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {
        try {
            for (String column : columns) {
                String sql = dialect.dropColumn(catalog, schema, tableName, column);
                this.sqlRunner.update(this.connection, sql);
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Reads column metadata for one table through DatabaseMetaData.getColumns, with % as the
     * column pattern so every column matches. A table that yields no rows gives a column set with
     * an empty list.
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
            throws BracketException {
        try {
            DatabaseMetaData databaseMetaData = this.connection.getMetaData();

            ResultSet rs = databaseMetaData.getColumns(catalog, schema, tableName, "%");

            BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(tableName);
            List<BracketColumnMetadata> columns = new ArrayList<>();
            while (rs.next()) {
                BracketColumnMetadata column = new BracketColumnMetadata(rs.getString("COLUMN_NAME"));

                String type = rs.getString("TYPE_NAME");
                // Drops the parameter part of the type name, e.g. varchar(255) becomes varchar and
                // decimal(10,2) becomes decimal; the numbers are kept through COLUMN_SIZE and
                // DECIMAL_DIGITS instead.
                if (type.contains("(")) {

                    type = type.substring(0, type.indexOf("("));
                }
                column.setOriginalType(type);

                // JDBC getInt returns 0 for SQL NULL, so a column without DECIMAL_DIGITS gets
                // scale 0.
                int dataType = rs.getInt("DATA_TYPE");
                int precision = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                // The bracket type is derived from the JDBC type code together with precision and
                // scale.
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
     * 执行sql语句
     *
     * @param sql sql语句
     * @return PlRowSet
     */
    public PlRowSet queryBySql(String sql) {
        // Validate.notEmpty rejects null with NullPointerException and an empty string with
        // IllegalArgumentException before anything is sent to the server.
        Validate.notEmpty(sql, "sql is empty!");
        try {
            return DBUtils.getPlData("ds", this.connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }
}
