/*
 * Gives a Snowflake data source over JDBC: the constructor resolves connection settings, open()
 * creates one shared Connection, and close() releases it. getChildren lists the schemas of the
 * connection's current catalog as child objects. getDataObjectDescriptor maps a table URL to
 * column metadata, and the getData overloads run SQL into row sets. Every method after the
 * constructor reads this.connection, so open() has to succeed before they are called. Each child
 * object receives the same Connection, so closing this source affects them too.
 */
package org.gardavan.brackets.snowflake;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

public class SnowFlakeSource extends AbstractDataSource {

    /**
     * Resolved once in the constructor from the "connectionSettings" group parameter;
     * createConnection reads it each time open() needs a new connection.
     */
    protected BracketDBConnectionSettings connectionSettings;
    /**
     * Null while closed. open() sets it, close() resets it to null, and getChildren passes it to
     * each schema object.
     */
    protected Connection connection;
    protected SnowFlakeDialect dialect = new SnowFlakeDialect();
    protected SqlRunner sqlRunner = new SqlRunner();

    public SnowFlakeSource(DataSourceConnectionSettings connectionSettings,
                           DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        // Reads type, configuration and the auth settings service from the superclass, so it has
        // to run after the super call.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                this.type,
                (GroupParameter) this.configuration.getParameter("connectionSettings"),
                this.getAuthSettingsService());
    }

    @Override
    public synchronized void open() throws IOException {
        if (this.connection != null) {
            return;
        }
        try {
            this.connection = this.createConnection();
        } catch (DataConnectionException e) {
            // Puts the underlying cause into the IOException when there is one, and otherwise
            // wraps the DataConnectionException itself.
            if (e.getCause() != null) {
                throw new IOException(e.getCause());
            } else {
                throw new IOException(e);
            }
        }
    }

    /**
     * Protected, so subclasses can replace how the connection is built. It passes this class's
     * class loader to the factory.
     */
    protected Connection createConnection() throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings, SnowFlakeSource.class.getClassLoader());
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.connection == null) {
            return;
        }
        try {
            this.connection.close();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            // Runs even when close throws, so a later open() builds a fresh connection instead of
            // returning early on a failed one.
            this.connection = null;
        }
    }

    @Override
    public void availableTest() throws IOException {
        try {
            this.connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() {
        List<DataObject> children = new LinkedList<>();
        try {
            DatabaseMetaData metadata = this.connection.getMetaData();
            // Limits schemas to the connection's current catalog, and the null pattern matches
            // every schema. Each child URL is this source's URL plus "/" plus the schema, e.g.
            // base and PUBLIC give base/PUBLIC.
            ResultSet resultSet = metadata.getSchemas(this.connection.getCatalog(), null);
            while (resultSet.next()) {
                String name = resultSet.getString("TABLE_SCHEM");
                String url = String.format("%s/%s", getUrl(), name);
                children.add(new SnowFlakeSchemaDataObject(this.connection.getCatalog(), name, url, connection));
            }
            return children;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            String schema = this.connection.getSchema();
            String prefix = getUrl() + "/";
            if (url.startsWith(prefix)) {
                String rest = url.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash > 0) {
                    schema = rest.substring(0, slash);
                }
            }
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(
                    this.connection, this.connection.getCatalog(),
                    schema, name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<>();
            // Wraps each column in a BracketColumnMetadata, in the order the metadata lists them.
            for (int i = 0; i < columnSetMetadata.getColumns().size(); i++) {
                ColumnMetadata columnMetadata = (ColumnMetadata) columnSetMetadata.getColumns().get(i);
                columns.add(new BracketColumnMetadata(columnMetadata));
            }
            bracketColumnSetMetadata.setColumns(columns);
            dod.setColumnSetMetadata(bracketColumnSetMetadata);
            return dod;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    public PlRowSet getData(String sql) throws IOException {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // "", before any database call is made.
        Validate.notEmpty(sql, "etsql is empty!");
        try {
            // checkAndGetSql runs on the open connection before the query. A SQLException from it
            // or from the query is rethrown as IOException.
            this.checkAndGetSql(sql, this.connection);
            PlRowSet plData = DBUtils.getPlData("ds",
                    this.connection, sql);
            return plData;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same flow as getData(String), but the row limit is passed to DBUtils.getPlData.
     */
    public PlRowSet getData(String sql, int limit) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");
        try {
            this.checkAndGetSql(sql, this.connection);
            PlRowSet plData = DBUtils.getPlData("ds",
                    this.connection, sql, limit);
            return plData;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
