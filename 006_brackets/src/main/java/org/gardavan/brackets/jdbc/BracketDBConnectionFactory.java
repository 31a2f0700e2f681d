/*
 * Opens JDBC connections from connection settings or from explicit parts. The URL template is
 * filled in from address, port, database and credentials, and the driver class is loaded once per
 * class loader. User, password and role go into a Properties object that is passed to
 * DriverManager. With no class loader, the public DriverManager.getConnection is used; with one,
 * DriverManager's private getConnection is called reflectively while that loader is the thread's
 * context class loader. Registration is checked by reading DriverManager's private driver list, so
 * one driver class loaded by two loaders is registered twice.
 */
package org.gardavan.brackets.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.lang.util.ReflectionUtils;

public abstract class BracketDBConnectionFactory {

    public static final String IP = "IP";
    public static final String PORT = "PORT";
    public static final String DB = "DB";

    public static Connection createConnection(BracketDBConnectionSettings connectionSettings)
            throws DataConnectionException {
        // The account name comes from the AuthSettings, and the password is resolved through
        // AuthSettingsServiceUtils rather than read from the connection settings.
        AuthSettings authSettings = connectionSettings.getAuthSettings();
        // The loader passed on belongs to the class that called this method, found with
        // StackWalker, so the driver is loaded and looked up through the caller's loader.
        return createConnection(connectionSettings.getDriver(), connectionSettings.getUrl(),
                connectionSettings.getAddress(), connectionSettings.getPort(), connectionSettings.getDbName(),
                authSettings.getAccountName(), AuthSettingsServiceUtils.getPassword(authSettings),
                connectionSettings.getRole(), connectionSettings.getProps(),
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader());
    }

    protected static void registerDriver(String driver, ClassLoader classLoader) throws ClassNotFoundException {
        // Loading is skipped when a driver with this exact class name from this exact loader is
        // already in DriverManager's list, so repeated connections do not reload it.
        if (isRegistered(driver, classLoader)) {
            return;
        }

        if (classLoader != null) {
            // Initializing the class runs the driver's static block, which by JDBC convention
            // registers the driver with DriverManager; a missing class surfaces as
            // ClassNotFoundException.
            Class.forName(driver, true, classLoader);
        } else {
            // With no loader, Class.forName uses the loader of this factory class.
            Class.forName(driver);
        }
    }

    // Looks through DriverManager's private driver list for a driver of this class from this loader
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static boolean isRegistered(String driverName, ClassLoader classLoader) {

        // The field is static, hence the null instance; each element is a DriverInfo wrapper
        // rather than the Driver itself.
        CopyOnWriteArrayList registeredDrivers =
                (CopyOnWriteArrayList) ReflectionUtils.getFieldValue(DriverManager.class, "registeredDrivers", null);
        Class driverInfoClazz = null;
        try {
            // DriverInfo is package-private in java.sql, so its class is looked up by name in
            // order to read the wrapped driver field below.
            driverInfoClazz = Class.forName("java.sql.DriverInfo");
        } catch (ClassNotFoundException e) {

        }

        for (Iterator it = registeredDrivers.iterator(); it.hasNext(); ) {
            Object driverInfo = it.next();
            Driver driver = (Driver) ReflectionUtils.getFieldValue(driverInfoClazz, "driver", driverInfo);
            // Both the class name and the defining loader must match; a driver of the same name
            // from another loader does not count.
            if (driver.getClass().getName().equals(driverName)) {
                if (driver.getClass().getClassLoader() == classLoader) {
                    return true;
                }
            }
        }

        return false;
    }


    public static Connection createConnection(String driver, String url, String address, int port, String dbName,
            String userName, String passWord, String role,
            Properties dbProps) throws DataConnectionException {
        // A null loader makes the main overload load the driver with Class.forName(driver) and
        // connect through the public DriverManager.getConnection.
        return createConnection(driver, url, address, port, dbName, userName, passWord, role, dbProps, null);

    }


    /**
     * Fills the URL template from the address, port, database name, account name and password held
     * directly on the settings; no driver is loaded and no connection is opened.
     */
    public static String  makeUrl(String url,  BracketDBConnectionSettings settings){
        String address = settings.getAddress() ;
        int port = settings.getPort() ;
        String dbName = settings.getDbName() ;
        String userName = settings.getAccountName() ;
        String passWord = settings.getPassword() ;
        return DBConfigurationUtils.makeUrl(url, address, port, dbName, userName, passWord);

    }


    /**
     * Same as the single-argument version, except that the caller picks the loader; null selects
     * the public DriverManager path.
     */
    public static Connection createConnection(BracketDBConnectionSettings connectionSettings, ClassLoader classLoader)
            throws DataConnectionException {
        AuthSettings authSettings = connectionSettings.getAuthSettings();
        return createConnection(connectionSettings.getDriver(), connectionSettings.getUrl(),
                connectionSettings.getAddress(), connectionSettings.getPort(), connectionSettings.getDbName(),
                authSettings.getAccountName(), AuthSettingsServiceUtils.getPassword(authSettings),
                connectionSettings.getRole(), connectionSettings.getProps(), classLoader);
    }

    public static Connection createConnection(String driver, String url, String address, int port, String dbName,
            String userName, String passWord, String role,
            Properties dbProps, ClassLoader classLoader) throws DataConnectionException {
        // Checked first, so a null or empty template fails with a commons-lang exception before
        // any driver is loaded.
        Validate.notEmpty(url, "url is empty!");
        // The template is expanded before anything else, and the expanded URL is the one handed to
        // DriverManager.
        url = DBConfigurationUtils.makeUrl(url, address, port, dbName, userName, passWord);
        try {
            registerDriver(driver, classLoader);
        } catch (ClassNotFoundException e) {
            // Wraps a missing driver class, so callers see only DataConnectionException from the
            // loading step.
            throw new DataConnectionException(e);
        }

        try {
            Properties props;
            if (dbProps == null) {
                props = new Properties();
            } else {
                // A caller-supplied Properties object is filled in place, so after the call it
                // also holds the user, password and internal_logon entries.
                props = dbProps;
            }

            if (userName != null) {
                props.put("user", userName);
            }

            if (passWord != null) {
                props.put("password", passWord);
            }

            if (role != null) {
                // The role is passed under the driver property internal_logon; a null role leaves
                // any existing value in dbProps as it is.
                props.put("internal_logon", role);
            }

            if (classLoader == null) {
                Connection conn = DriverManager.getConnection(url, props);
                return conn;
            }
            else {
                // Errors on this path come back as BracketRuntimeException from the reflective
                // call, not as the DataConnectionException thrown below.
                return getConnection(url, props, classLoader);
            }
        } catch (SQLException e) {
            throw new DataConnectionException(e);
        }
    }

    // Calls DriverManager's private getConnection with the given loader set as context class loader
    protected static Connection getConnection(String url,
                                              Properties props,
                                              ClassLoader classLoader) {
        try {
            Method method = ReflectionUtils.getMethod(
                    DriverManager.class,
                    "getConnection",
                    new Class[] { String.class, Properties.class, Class.class });
            // The method is not public, so access must be forced before it can be invoked.
            method.setAccessible(true);
            ClassLoader oClassLoader = Thread.currentThread()
                    .getContextClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            try {
                // The third argument is the caller class; passing null makes DriverManager fall
                // back to the thread's context class loader when deciding which drivers may be
                // used, hence the swap above.
                return (Connection) method.invoke(null, url, props, null);
            } finally {
                // Restored in finally, so the thread gets its original context loader back even
                // when the connection attempt throws.
                Thread.currentThread().setContextClassLoader(oClassLoader);
            }
        } catch (Exception e) {
            // A driver SQLException arrives wrapped in InvocationTargetException; unwrapping keeps
            // the real cause inside the runtime exception.
            throw new BracketRuntimeException(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
        }
    }

}
