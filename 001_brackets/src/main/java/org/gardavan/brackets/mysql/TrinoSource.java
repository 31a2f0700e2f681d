/*
 * Connects to Trino over JDBC and turns table column metadata into data object descriptors. open
 * builds one shared connection from the settings, loading the driver class first when no driver of
 * that class is registered. availableTest and getDataObjectDescriptor both use that connection, so
 * open must run before them. close releases the connection and clears the field so a later open
 * reconnects.
 */
package org.gardavan.brackets.mysql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

/**
 * Trino 数据源
 */
public class TrinoSource extends AbstractDataSource {

    // 数据库连接设置
    protected BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
            .readConnectionSettings(type, (GroupParameter) configuration.getParameter("connectionSettings"),
                    getAuthSettingsService());
    /**
     * Null until open succeeds and again after close; open uses it to skip reconnecting.
     */
    protected Connection connection;

    /**
     * The connectionSettings field initializer runs only after this super call returns, so it
     * reads the type and configuration that the superclass constructor left.
     */
    public TrinoSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void open() {
        if (connection != null) {
            return;
        }
        try {
            connection = createConnection();
        } catch (SQLException | ClassNotFoundException e) {
            // When the SQL or class-loading error wraps another one, the inner cause is rethrown
            // instead.
            if (e.getCause() != null) {
                throw new BracketRuntimeException(e.getCause());
            }
            throw new BracketRuntimeException(e);
        }
    }


    protected Connection createConnection() throws SQLException, ClassNotFoundException {

        // The driver has to be loaded before DriverManager.getConnection can find a driver that
        // accepts the URL.
        registerDriver(connectionSettings.getDriver(), TrinoSource.class.getClassLoader());
        // The configured URL is a format pattern; its first placeholder takes the address and its
        // second takes the port.
        String url = String.format(connectionSettings.getUrl(), connectionSettings.getAddress(), connectionSettings.getPort());
        // An empty password is passed as null rather than an empty string.
        return DriverManager.getConnection(url, connectionSettings.getAccountName(), StringUtils.defaultIfEmpty(connectionSettings.getPassword(), null));
    }



    /**
     * Loading the class with initialization lets the driver's static code register itself with
     * DriverManager; a null loader falls back to the caller's loader.
     */
    protected static void registerDriver(String driver, ClassLoader classLoader) throws ClassNotFoundException {
        if (isRegistered(driver))
            return;

        if (classLoader == null) {
            Class.forName(driver);
        } else {
            Class.forName(driver, true, classLoader);
        }

    }

    protected static boolean isRegistered(String driverName) {

        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            // Only an exact class-name match counts as registered.
            if (driver.getClass().getName().equals(driverName)) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void close() {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        } finally {
            // Cleared even when close throws, so the next open always builds a fresh connection.
            connection = null;
        }
    }


    @Override
    public void availableTest() {
        try {
            // Fetching the product version forces a real metadata call; the result itself is
            // discarded.
            connection.getMetaData().getDatabaseProductVersion();

        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }


    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {

        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);

            // For base/cat/sch/tbl the path is [cat, sch, tbl], so cat and sch are used. For
            // base/tbl, or a URL outside the base, the connection's current catalog and schema are
            // used instead.
            String[] path = url.startsWith(getUrl() + "/") ? url.substring(getUrl().length() + 1).split("/") : new String[0];
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection, path.length > 2 ? path[0] : connection.getCatalog(),
                    path.length > 2 ? path[1] : connection.getSchema(), name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());

            List<BracketColumnMetadata> columns =new LinkedList<>();
            // Each column is wrapped in the project's column type, keeping the original order.
            for (int i = 0; i < columnSetMetadata.getColumns().size(); ++i) {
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

}
