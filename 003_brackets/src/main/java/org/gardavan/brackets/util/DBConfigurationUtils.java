/*
 * Converts database connection settings between a GroupParameter tree and a
 * BracketDBConnectionSettings object. Reading pulls values by the DBCS_* keys from one flat group,
 * adds auth settings resolved through an AuthSettingsService, and takes properties from the
 * inherited readProperties plus an optional 'advanced' subgroup. Writing builds an outer group
 * that holds a 'connectionSettings' child with the same keys, so a round trip must read from that
 * child, not from the outer group. makeUrl fills placeholders in a URL template.
 */
package org.gardavan.brackets.util;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceParameter;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public abstract class DBConfigurationUtils extends ConnectionSettingsUtils {
    public static final String DBCS_TYPE = "dbType";
    public static final String DBCS_CONN_TYPE = "connType";
    public static final String DBCS_CONN_URL = "url";
    public static final String DBCS_ACCOUNT_IDENTIFIER = "accountIdentifier";
    public static final String DBCS_ADDRESS = "address";
    public static final String DBCS_PORT = "port";
    public static final String DBCS_DBNAME = "dbName";
    public static final String DBCS_ROLE = "role";
    public static final String DBCS_DRIVER = "driver";
    public static final String DBCS_PADVANCED = "advanced";

    /**
     * Takes the database type from the group's own dbType value and delegates.
     */
    public static BracketDBConnectionSettings readConnectionSettings(
            GroupParameter groupParameter, AuthSettingsService authSettingsService) {
        String dbType = groupParameter.getParameterValue(DBCS_TYPE);
        return readConnectionSettings(dbType, groupParameter, authSettingsService);
    }

    public static BracketDBConnectionSettings readConnectionSettings(String dbType,
            GroupParameter groupParameter, AuthSettingsService authSettingsService) {
        // dbType must be non-null and non-empty. url is fetched through checkAndGetParameter,
        // while every other key is optional and applied only when present.
        Validate.notEmpty(dbType, "dbType is empty!");
        AuthSettings authSettings = AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        BracketDBConnectionSettings dbConnectionSettings = new BracketDBConnectionSettings();
        if (authSettings != null) {
            dbConnectionSettings.setAuthSettings(authSettings);
        }
        dbConnectionSettings.setDbType(dbType);

        Parameter parameter = (Parameter) groupParameter
                .checkAndGetParameter(DBCS_CONN_URL);
        dbConnectionSettings.setUrl(parameter.getValue());

        parameter = (Parameter) groupParameter.getParameter(DBCS_ADDRESS);
        if (parameter != null) {
            dbConnectionSettings.setAddress(parameter.getValue());
        }
        // Both address and accountIdentifier are written through setAddress, so when both are
        // present the accountIdentifier value is the one kept.
        parameter = (Parameter) groupParameter
                .getParameter(DBCS_ACCOUNT_IDENTIFIER);
        if (parameter != null) {
            dbConnectionSettings.setAddress(parameter.getValue());
        }
        parameter = (Parameter) groupParameter.getParameter(DBCS_PORT);
        // The port text is converted to an int by DataTypeUtils.intValue.
        if (parameter != null) {
            dbConnectionSettings
                    .setPort(DataTypeUtils.intValue(parameter.getValue()));
        }
        parameter = (Parameter) groupParameter.getParameter(DBCS_DBNAME);
        if (parameter != null) {
            dbConnectionSettings.setDbName(parameter.getValue());
        }

        parameter = (Parameter) groupParameter.getParameter(DBCS_ROLE);
        if (parameter != null) {
            dbConnectionSettings.setRole(parameter.getValue());
        }
        parameter = (Parameter) groupParameter.getParameter(DBCS_DRIVER);
        if (parameter != null) {
            dbConnectionSettings.setDriver(parameter.getValue());
        }

        Properties properties = parseProperties(groupParameter);
        if (properties != null) {
            dbConnectionSettings.setProps(properties);
        }

        // With no dbName given (null or empty), the account name from the settings is used in its
        // place.
        if (StringUtils.isEmpty(dbConnectionSettings.getDbName())) {
            dbConnectionSettings
                    .setDbName(dbConnectionSettings.getAccountName());
        }
        return dbConnectionSettings;
    }

    protected static Properties parseProperties(
            GroupParameter groupParameter) {
        // Starts from the properties readProperties returns, then copies each non-empty value of
        // the 'advanced' subgroup on top, so an advanced entry replaces a property of the same
        // name. Every child of 'advanced' is cast to Parameter, so a nested group there raises
        // ClassCastException.
        Properties properties = readProperties(groupParameter);

        GroupParameter advanced = (GroupParameter) groupParameter
                .getParameter(DBCS_PADVANCED);
        if (advanced != null) {
            for (Parameterization parameterization : advanced.getParameters()) {
                Parameter parameter = (Parameter) parameterization;
                if (StringUtils.isNotEmpty(parameter.getValue())) {
                    properties.put(parameter.getName(), parameter.getValue());
                }
            }
        }
        return properties;
    }

    /**
     * A null parameterName yields an unnamed outer group; the settings always go into its
     * 'connectionSettings' child.
     */
    public static GroupParameter writeConnectionSettings(String parameterName,
            BracketDBConnectionSettings connectionSettings,
            AuthSettingsServiceParameter authServiceParameter) {
        GroupParameter result;
        if (parameterName != null) {
            result = new GroupParameter(parameterName);
        } else {
            result = new GroupParameter();
        }
        GroupParameter groupParameter = new GroupParameter("connectionSettings");
        result.addParameter(groupParameter);

        groupParameter.addParameter(
                new Parameter(DBCS_TYPE, connectionSettings.getDbType()));
        groupParameter.addParameter(
                new Parameter(DBCS_CONN_URL, connectionSettings.getUrl()));
        if (connectionSettings.getAddress() != null) {
            groupParameter.addParameter(new Parameter(DBCS_ADDRESS,connectionSettings.getAddress()));
        }
        // Port is always written, as the decimal text of the int (3306 becomes '3306'). Address,
        // dbName, role and driver are written only when non-null, and auth entries only when
        // authServiceParameter is given.
        groupParameter.addParameter(
                new Parameter(DBCS_PORT, String.valueOf(connectionSettings.getPort())));
        if (connectionSettings.getDbName() != null) {
            groupParameter.addParameter(new Parameter(DBCS_DBNAME,connectionSettings.getDbName()));
        }
        if (authServiceParameter != null) {
            AuthSettingsServiceUtils.writeAuthServiceParameter(groupParameter,
                    authServiceParameter);
        }

        if (connectionSettings.getRole() != null) {
            groupParameter.addParameter(
                    new Parameter(DBCS_ROLE, connectionSettings.getRole()));
        }
        if (connectionSettings.getDriver() != null) {
            groupParameter.addParameter(
                    new Parameter(DBCS_DRIVER,connectionSettings.getDriver()));
        }
        groupParameter.addParameter(writeProperties(connectionSettings.getProps()));
        return result;
    }
    
    public static String makeUrl(String url, String address, int port, String dbName, String userName, String password) {
        String[] searchList = new String[]{"%s", "%pa", "%p", "%d", "%u"};
        String[] replaceList = new String[]{address, password, String.valueOf(port), dbName, userName};
        return StringUtils.replaceEach(url, searchList, replaceList);
    }
}
