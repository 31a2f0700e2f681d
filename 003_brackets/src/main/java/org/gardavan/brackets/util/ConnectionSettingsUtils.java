/*
 * Reads and writes a Properties object as a key/value table parameter named "props" inside a
 * group. writeProperties replaces any existing props table, and readProperties returns empty
 * properties when the group has none.
 */
package org.gardavan.brackets.util;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;

public abstract class ConnectionSettingsUtils {
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    public static final String PARAM_PROPS = "props";

    public static final String PARAM_KEY = "key";
    public static final String PARAM_VALUE = "value";

    public static Properties readProperties(GroupParameter groupParameter) {
        TableParameter tableParameter = (TableParameter) groupParameter.getParameter(PARAM_PROPS);
        if (tableParameter == null) {
            return new Properties();
        } else {
            return readProperties(tableParameter);
        }
    }

    public static Properties readProperties(TableParameter tableParameter) {
        Properties properties = new Properties();
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            // Rows whose key is null or empty are skipped.
            if (StringUtils.isNotEmpty(rowParameter.getParameterValue(PARAM_KEY))) {
                properties.put(rowParameter.getParameterValue(PARAM_KEY),
                        rowParameter.getParameterValue(PARAM_VALUE));
            }
        }
        return properties;
    }

    public static void writeProperties(GroupParameter groupParameter, Properties properties) {
        // Removing first keeps a single props table in the group.
        groupParameter.removeParameter(PARAM_PROPS);
        groupParameter.addParameter(writeProperties(properties));
    }

    public static TableParameter writeProperties(Properties properties) {
        // Unlike the tables in ConfigurationUtils, the head keeps its default orientation.
        TableHead vHead = new TableHead();
        vHead.addParameter(new Parameter(PARAM_KEY));
        vHead.addParameter(new Parameter(PARAM_VALUE));
        TableParameter tableParameter = new TableParameter(PARAM_PROPS,
                vHead);
        // Only entries held directly by this Properties object are written, not its defaults; keys
        // and values are converted with toString.
        for (Map.Entry entry : properties.entrySet()) {
            RowParameter rowParameter = new RowParameter();
            rowParameter.addParameter(new Parameter(PARAM_KEY, entry.getKey().toString()));
            rowParameter.addParameter(new Parameter(PARAM_VALUE,
                    entry.getValue().toString()));
            tableParameter.addParameter(rowParameter);
        }
        return tableParameter;
    }
}
