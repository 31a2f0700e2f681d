/*
 * Groups what is needed to open a database connection: type, URL or address with port and database
 * name, role, driver class, extra properties and authentication settings. Account name and
 * password are not stored as fields. Both are read on demand from the held AuthSettings, and both
 * return null when none is set.
 */
package org.gardavan.brackets.db;

import java.io.Serializable;
import java.util.Properties;

import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

/**
 * The connection settings of a database source, as DBConfigurationUtils reads them.
 */
public class BracketDBConnectionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only holder of credentials; getAccountName and getPassword take their results from it.
     */
    private AuthSettings authSettings;

    private String dbType;

    private String url;

    private String address;

    /**
     * Primitive int, so an unset port reads as 0.
     */
    private int port;

    private String dbName;

    private String role;

    private String driver;

    /**
     * Starts empty so extra properties can be put through getProps; setProps may replace it with
     * null.
     */
    private Properties props = new Properties();

    public AuthSettings getAuthSettings() {
        return authSettings;
    }

    public void setAuthSettings(AuthSettings authSettings) {
        this.authSettings = authSettings;
    }

    public String getAccountName() {
        if (authSettings != null) {
            return authSettings.getAccountName();
        }
        return null;
    }

    /**
     * The password is fetched through AuthSettingsServiceUtils on every call rather than read from
     * a field, so this object keeps no copy of it.
     */
    public String getPassword() {
        if (authSettings != null) {
            return AuthSettingsServiceUtils.getPassword(authSettings);
        }
        return null;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }
}
