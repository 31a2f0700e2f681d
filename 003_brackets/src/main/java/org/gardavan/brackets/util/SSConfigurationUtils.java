/*
 * Builds stream service connection settings from a configuration parameter tree.
 * readConnectionSettingsFromSourceConfiguration strips the tab wrapper, takes the
 * "connectionSettings" group and hands it to readConnectionSettings. That method attaches auth
 * settings, sends two reserved names to typed setters and adds every other plain parameter to the
 * Properties returned by the inherited readProperties. readAsProperties flattens a group into
 * Properties, taking plain parameters directly and table rows as key/value pairs.
 */
package org.gardavan.brackets.util;

import java.util.Properties;

import org.gardavan.brackets.ss.StreamServiceConnectionSettings;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

/**
 * Streaming Service ConfigurationUtils
 *
 */
public abstract class SSConfigurationUtils extends ConnectionSettingsUtils {
    /**
     * Reserved parameter name; its value becomes the stream service type and is kept out of the
     * props.
     */
    public static final String SSCS_TYPE = "streamServiceType";
    public static final String SSCS_STREAM_OBJECT_FACTORY = "streamObjectFactory";

    /**
     * The connection settings are looked up only after the tab wrapper is stripped, so the group
     * must be nested under "connectionSettings".
     */
    public static StreamServiceConnectionSettings readConnectionSettingsFromSourceConfiguration(
            GroupParameter sourceConfiguration,
            AuthSettingsService authSettingsService) {
        sourceConfiguration.getParameters();
        GroupParameter _groupParameter = ConfigurationUtils.stripOffTabParameter(
                sourceConfiguration);
        GroupParameter connSettings = (GroupParameter) _groupParameter
                .getParameter("connectionSettings");
        return readConnectionSettings(connSettings, authSettingsService);
    }

    public static StreamServiceConnectionSettings readConnectionSettings(
            GroupParameter configuration,
            AuthSettingsService authSettingsService) {
        AuthSettings authSettings = AuthSettingsServiceUtils
                .getAuthSettings(configuration, authSettingsService);
        StreamServiceConnectionSettings settings = new StreamServiceConnectionSettings();
        // When no auth settings are found, the new settings object keeps its own default auth
        // settings.
        if (authSettings != null) {
            settings.setAuthSettings(authSettings);
        }
        Properties properties = readProperties(configuration);
        // Only plain parameters are read here; nested groups and tables in this loop are ignored,
        // unlike readAsProperties.
        for (Parameterization p : configuration.getParameters()) {
            if (p instanceof Parameter) {
                Parameter parameter = (Parameter) p;
                if (parameter.getName().equals(SSCS_TYPE)) {
                    settings.setStreamServiceType(parameter.getValue());
                } else if (parameter.getName().equals(SSCS_STREAM_OBJECT_FACTORY)) {
                    settings.setStreamObjectFactory(parameter.getValue());
                } else {
                    // A name set by readProperties is replaced here by the parameter's value.
                    properties.setProperty(((Parameter) p).getName(),
                            ((Parameter) p).getValue(""));
                }
            }
        }
        settings.setProps(properties);
        return settings;
    }

    public static Properties readAsProperties(GroupParameter configuration) {
        Properties properties = new Properties();
        for (Parameterization p : configuration.getParameters()) {
            if (p instanceof Parameter) {
                Parameter parameter = (Parameter) p;
                // Properties is a Hashtable, so a null name or value throws NullPointerException.
                properties.setProperty(parameter.getName(),
                        parameter.getValue());
            } else if (p instanceof TableParameter) {
                TableParameter tableParameter = (TableParameter) p;
                for (RowParameter rowParameter : tableParameter.getParameters()) {
                    // Rows are applied in order, so a repeated key keeps the last value:
                    // key=a,value=1 then key=a,value=2 leaves a=2.
                    properties.put(rowParameter.getParameterValue("key"),
                            rowParameter.getParameterValue("value"));
                }
            }
        }
        return properties;
    }

}
