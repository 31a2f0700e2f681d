/*
 * Connects to Hive over JDBC and exposes it as a data source. The constructor reads the connection
 * settings from the configuration, open creates one shared connection and close releases it, and
 * the browsing, metadata and query methods all use that connection. Those other methods need open
 * to have run first, because they use the connection field directly. open and close are
 * synchronized and do nothing when already open or already closed; the other methods are not
 * synchronized.
 */
package org.gardavan.brackets.hive;

import java.io.IOException;
import java.sql.Connection;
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
import org.gardavan.brackets.rdb.TablesDataObject;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

/**
 * The Hive source: a HiveServer2 reached through its JDBC driver; the tables and views of the current database.
 */
public class HiveSource extends AbstractDataSource {

    /**
     * Parsed once in the constructor from the group parameter connectionSettings, using the type,
     * configuration and auth settings service inherited from AbstractDataSource.
     */
    protected BracketDBConnectionSettings connectionSettings;

    /**
     * Null while closed; open sets it, and close resets it to null even when closing fails.
     */
    protected Connection connection;

    public HiveSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(type,
                (GroupParameter) configuration.getParameter("connectionSettings"), getAuthSettingsService());
    }

    @Override
    public synchronized void open() throws IOException {
        if (connection != null) {
            return;
        }
        try {
            connection = BracketDBConnectionFactory.createConnection(connectionSettings,
                    HiveSource.class.getClassLoader());
        } catch (DataConnectionException e) {
            // A DataConnectionException is unwrapped to its cause when it has one, so the
            // IOException carries the underlying error rather than the wrapper.
            throw new IOException(e.getCause() != null ? e.getCause() : e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            // Clearing the field in finally lets a later open reconnect even after a failed close.
            connection = null;
        }
    }

    @Override
    public void availableTest() throws IOException {
        try {
            // Fetching the metadata serves as the liveness probe; any SQLException is reported as
            // an IOException.
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() {
        List<DataObject> children = new LinkedList<DataObject>();
        try {
            // Both children share the live connection and the current schema; they differ only in
            // URL suffix and object type, so a source URL x gives x/Tables (TABLE) and x/Views
            // (VIEW).
            String schema = connection.getSchema();
            children.add(new TablesDataObject(String.format("%s/Tables", getUrl()), schema, connection, "TABLE"));
            children.add(new TablesDataObject(String.format("%s/Views", getUrl()), schema, connection, "VIEW"));
        } catch (SQLException e) {
            // The SQLException is rethrown as the unchecked BracketRuntimeException, since
            // getChildren declares no checked exception.
            throw new BracketRuntimeException(e);
        }
        return children;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        // The same two children are returned whatever the pattern.
        return getChildren();
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        // The last path segment of the URL is taken as the table name and looked up in the
        // connection's current catalog and schema. Each generic column is wrapped as a
        // BracketColumnMetadata, and the set keeps the name DBUtils reports.
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection,
                    connection.getCatalog(), connection.getSchema(), name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
            for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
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
        // A null query fails with NullPointerException and an empty one with
        // IllegalArgumentException, both before any database work.
        Validate.notEmpty(sql, "sql is empty!");
        try {
            return DBUtils.getPlData("ds", connection, sql);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same as getData(sql), except that limit is passed on to DBUtils.getPlData; both variants use
     * the name "ds".
     */
    public PlRowSet getData(String sql, int limit) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");
        try {
            return DBUtils.getPlData("ds", connection, sql, limit);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
