/*
 * Adds management operations to the Trino source: listing catalogs and schemas, creating and
 * dropping schemas, views, tables and columns, and exposing catalogs as the root of a browse tree.
 * Every operation builds its SQL text with the dialect field and runs it on the connection
 * inherited from TrinoSource, so open() must have been called first or that connection is still
 * null. Catalog objects created here hand the same connection down to schema, folder and table
 * objects, so closing the source affects the whole tree.
 */
package org.gardavan.brackets.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;

public class ManageableTrinoSource extends TrinoSource implements ManageableDbSource {

    /**
     * Runs the statements for every schema, view, table and column change below on the shared
     * connection.
     */
    private SqlRunner sqlRunner = new SqlRunner();

    /**
     * Supplies the Trino-specific SQL text for every query and DDL method in this class.
     */
    TrinoDialect dialect = new TrinoDialect();

    public ManageableTrinoSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }


    @Override
    public List<String> showCatalogs() throws BracketException {
        // Names keep the order in which the server returns rows; an empty list means the query
        // returned no rows.
        List<String> catalogs = new ArrayList<>();
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(dialect.showCatalog());
            while (resultSet.next()) {
                // Read by label, so the query result must contain a column named Catalog.
                String catalog = resultSet.getString("Catalog");
                catalogs.add(catalog);
            }

        } catch (SQLException e) {
            // Any failure while creating, executing or reading is wrapped into the checked
            // BracketException.
            throw new BracketException(e);
        } finally {
            // An exception thrown while closing is swallowed, so the caller still gets the list or
            // the exception raised above.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
            }

        }
        return catalogs;
    }

    @Override
    public List<String> showSchema(String catalog) throws BracketException {
        List<String> schemas = new ArrayList<>();
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = connection.createStatement();
            // The catalog name is placed into the statement text exactly as given.
            resultSet = stmt.executeQuery(dialect.showSchemas(catalog));
            while (resultSet.next()) {
                // Read by label, so the query result must contain a column named Schema.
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
            } catch (SQLException e) {
            }

        }
        return schemas;
    }

    @Override
    public List<String> querySchema(String catalog) throws BracketException {
        // Runs the same SHOW SCHEMAS query as showSchema, so both return the same list.
        return showSchema(catalog);
    }


    @Override
    public List<DataObject> getChildren() {

        // One child per catalog, in the order showCatalogs returns them.
        List<DataObject> children = new LinkedList<>();
        try {
            List<String> catalogs = showCatalogs();
            for(String catalog : catalogs) {
                // The child URL is this source's URL plus the catalog name, e.g. "trino" and
                // "hive" give "trino/hive"; schema and table objects extend it the same way.
                String url = String.format("%s/%s",getUrl(), catalog);
                children.add(new TrinoCatalogDataObject(catalog,url, connection));
            }

            return children;
        } catch (BracketException e) {
            // getChildren declares no checked exception, so the BracketException is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        // Returns the full catalog list whatever schema is passed.
        return getChildren();
    }

    @Override
    public void createSchema(String catalog, String name, String owner) {
        // Builds CREATE SCHEMA catalog.name; failures surface as the unchecked
        // BracketRuntimeException, while the view and table methods throw the checked
        // BracketException.
        String sql = dialect.addSchema(catalog,name);

        try {
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }

    }

    @Override
    public void dropSchema(String catalog, String name) {
        // The statement uses IF EXISTS, so a missing schema is not reported as an error.
        String sql = dialect.dropSchema(catalog,name);

        try {
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public void createView(String catalog,String schema, String viewName, String viewSql) throws BracketException {

        try {
            // CREATE OR REPLACE overwrites an existing view of the same name instead of failing.
            String sql = dialect.createOrReplaceView(catalog,schema, viewName,  viewSql);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateView(String catalog,String schema, String name, String viewSql) throws BracketException {

        try {
            // Same statement as createView, so updating a view that does not exist creates it.
            String sql = dialect.createOrReplaceView(catalog,schema, name, viewSql);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog,String schema, String viewName) throws BracketException {

        try {
            // This statement has no IF EXISTS, so the server's error for a missing view reaches
            // the caller as a BracketException.
            String sql = dialect.dropView(catalog,schema, viewName);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createTable(String catalog,String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {

        try {
            // Column definitions come from the table metadata's columns; the table name also comes
            // from that metadata.
            String sql = dialect.getCreateTableSql(catalog,schema, tableMetadata);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog,String schema, String tableName) throws BracketException {
        try {
            // The statement uses IF EXISTS, so a missing table is not reported as an error.
            String sql = dialect.getDropTableSql(catalog,schema, tableName);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }



    @Override
    public void dropColumns(String catalog,String schema, String tableName, List<String> columns) throws BracketException {
        try {
            // Sends one ALTER TABLE per column, in list order; if one fails, the columns already
            // dropped stay dropped and the rest are not tried. An empty list sends nothing.
            for(String column: columns) {
                String sql = dialect.dropColumn(catalog,schema, tableName, column);
                sqlRunner.update(connection, sql);
            }

        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }
}
