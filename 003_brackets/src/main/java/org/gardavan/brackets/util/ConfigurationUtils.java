/*
 * Converts between plain Java maps and configx parameter structures: key/value maps as a group of
 * named parameters or as a two-column table, and file contents as a fileName/fileContent table
 * holding Base64 text. Each write method builds a structure that the matching read method turns
 * back into a map, so the pairs round trip. It also flattens parameters marked as tabs into their
 * parent list, and reads resource files by path to merge into a group's confFiles table.
 */
package org.gardavan.brackets.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.MapUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.util.io.InputStreamUtils;

public abstract class ConfigurationUtils {
    public static final String PARAM_KEY = "key";
    public static final String PARAM_VALUE = "value";

    public static final String PARAM_FILE_NAME = "fileName";
    public static final String PARAM_FILE_CONTENT = "fileContent";
    public static final String PARAM_CONF_FILES = "confFiles";

    /**
     * Control property whose value COMPOX_TAB marks a group parameter as a tab wrapper to be
     * flattened by stripOffTabParameter.
     */
    public static final String CTRL_PARAM_COMPOX = "c_Compox";
    public static final String COMPOX_TAB = "sightx-tab";

    /**
     * Dispatches on the runtime type so the matching overload runs; the casts are needed because
     * overloads are chosen at compile time, and without them this method would call itself. Any
     * other parameter kind is rejected.
     */
    public static Map<String, String> readProps(Parameterization parameterization) {
        if (parameterization instanceof GroupParameter) {
            return readProps((GroupParameter) parameterization);
        }

        if (parameterization instanceof TableParameter) {
            return readProps((TableParameter) parameterization);
        }

        throw new IllegalArgumentException("The parameter is invalid!");
    }

    public static Map<String, String> readProps(GroupParameter groupParameter) {
        Map<String, String> propMap = new HashMap<String, String>();
        for (Parameterization parameterization : groupParameter.getParameters()) {
            // Every child must be a plain Parameter; a nested group or table fails the cast. A
            // repeated name keeps the last value.
            Parameter parameter = (Parameter) parameterization;
            propMap.put(parameter.getName(), parameter.getValue());
        }
        return propMap;
    }

    public static Map<String, String> readProps(TableParameter tableParameter) {
        Map<String, String> propMap = new HashMap<String, String>();
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            // Rows are read by the key and value column names; a repeated key keeps the last row's
            // value.
            propMap.put(rowParameter.getParameterValue(ConfigurationUtils.PARAM_KEY),
                    rowParameter.getParameterValue(ConfigurationUtils.PARAM_VALUE));
        }
        return propMap;
    }

    public static GroupParameter writeProps2GroupParameter(
            String parameterName, Map<String, String> propMap) {
        GroupParameter groupParameter = new GroupParameter(parameterName);
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            groupParameter.addParameter(new Parameter(entry.getKey(), entry
                    .getValue()));
        }
        return groupParameter;
    }

    public static TableParameter writeProps2TableParameter(
            String parameterName, Map<String, String> propMap) {
        TableHead vHead = new TableHead();
        // The head is marked not horizontal and names the key and value columns that
        // readProps(TableParameter) looks up.
        vHead.setHorizontal(false);
        vHead.addParameter(new Parameter(PARAM_KEY));
        vHead.addParameter(new Parameter(PARAM_VALUE));
        TableParameter tableParameter = new TableParameter(parameterName,
                vHead);
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            RowParameter rowParameter = new RowParameter();
            rowParameter.addParameter(new Parameter(
                    ConfigurationUtils.PARAM_KEY, entry.getKey()));
            rowParameter.addParameter(new Parameter(ConfigurationUtils.PARAM_VALUE,
                    entry.getValue()));
            tableParameter.addParameter(rowParameter);
        }
        return tableParameter;
    }

    public static Map<String, byte[]> readPropFiles(
            TableParameter paramPropFiles) {
        Map<String, byte[]> propFiles = new HashMap<String, byte[]>();
        for (RowParameter rowParameter : paramPropFiles.getParameters()) {
            String name = rowParameter
                    .getParameterValue(ConfigurationUtils.PARAM_FILE_NAME);
            String content = rowParameter
                    .getParameterValue(ConfigurationUtils.PARAM_FILE_CONTENT);
            // writePropFiles stores content as Base64 text, decoded back to the raw bytes here; a
            // repeated file name keeps the last row.
            byte[] data = Base64.decodeBase64(content);
            propFiles.put(name, data);
        }
        return propFiles;
    }

    public static Map<String, InputStream> readPropStreams(
            TableParameter paramPropFiles) {
        Map<String, InputStream> propFiles = new HashMap<String, InputStream>();
        for (RowParameter rowParameter : paramPropFiles.getParameters()) {
            String name = rowParameter
                    .getParameterValue(ConfigurationUtils.PARAM_FILE_NAME);
            // Unlike readPropFiles, the content is fetched through getParameterValueAsBytes and
            // wrapped in an in-memory stream per file name.
            propFiles.put(name, new ByteArrayInputStream(rowParameter
                    .getParameterValueAsBytes(ConfigurationUtils.PARAM_FILE_CONTENT)));
        }
        return propFiles;
    }

    public static TableParameter writePropFiles(String parameterName,
                                                Map<String, byte[]> propFiles) {
        TableHead vHead = new TableHead();
        vHead.setHorizontal(false);
        vHead.addParameter(new Parameter(ConfigurationUtils.PARAM_FILE_NAME));
        vHead.addParameter(new Parameter(ConfigurationUtils.PARAM_FILE_CONTENT));
        TableParameter tableParameter = new TableParameter(parameterName,
                vHead);
        for (Map.Entry<String, byte[]> entry : propFiles.entrySet()) {
            RowParameter rowParameter = new RowParameter();
            rowParameter
                    .addParameter(new Parameter(ConfigurationUtils.PARAM_FILE_NAME,
                            entry.getKey()));
            rowParameter.addParameter(new Parameter(
                    ConfigurationUtils.PARAM_FILE_CONTENT, Base64.encodeBase64String(entry
                    .getValue())));
            tableParameter.addParameter(rowParameter);
        }
        return tableParameter;
    }

    /**
     * Flattens one level: a parameter marked as a tab is replaced in place by its own children,
     * others are kept, and order is preserved. A marked parameter must be a GroupParameter, and
     * tabs nested inside a tab are not flattened.
     */
    public static List<Parameterization> stripOffTabParameter(List<Parameterization> parameterizations) {
        List<Parameterization> params = new LinkedList<Parameterization>();
        for (Parameterization parameterization : parameterizations) {
            String compox = parameterization.getCtrlProperty(ConfigurationUtils.CTRL_PARAM_COMPOX);
            if (compox != null && compox.equals(ConfigurationUtils.COMPOX_TAB)) {
                params.addAll(((GroupParameter) parameterization).getParameters());
            } else {
                params.add(parameterization);
            }
        }
        return params;
    }

    public static GroupParameter stripOffTabParameter(GroupParameter groupParameter) {
        // Builds a new unnamed group, so the input group's name is not carried over; the input
        // group is only read.
        GroupParameter nGroupParameter = new GroupParameter();
        for (Parameterization parameterization : groupParameter.getParameters()) {
            String compox = parameterization.getCtrlProperty(ConfigurationUtils.CTRL_PARAM_COMPOX);
            if (compox != null && compox.equals(ConfigurationUtils.COMPOX_TAB)) {
                nGroupParameter.getParameters().addAll(((GroupParameter) parameterization).getParameters());
            } else {
                nGroupParameter.addParameter(parameterization);
            }
        }
        return nGroupParameter;
    }

    /**
     * A null list yields an empty map; each path is read as a resource, and the first read failure
     * propagates as IOException, discarding files already read.
     */
    public static Map<String, byte[]> readPropFiles(List<String> propFiles) throws IOException {
        Map<String, byte[]> result = new HashMap<String, byte[]>();
        if (propFiles != null) {
            for (String propFile : propFiles) {
                result.put(propFile, InputStreamUtils.readBytesFromResource(propFile));
            }
        }
        return result;
    }

    public static void assemblyPropFiles(
            GroupParameter groupParameter, Map<String, byte[]> propFiles) {
        // A null or empty map leaves the group untouched.
        if (!MapUtils.isEmpty(propFiles)) {
            TableParameter propFilesParameter = writePropFiles(ConfigurationUtils.PARAM_CONF_FILES,
                    propFiles);
            // An existing confFiles parameter must be a table; its rows are extended in place, so
            // a file name already present gets a second row, and readPropFiles then keeps the
            // later one.
            TableParameter confFiles = (TableParameter) groupParameter.getParameter(ConfigurationUtils
                    .PARAM_CONF_FILES);
            if (confFiles == null) {
                groupParameter.addParameter(propFilesParameter);
            } else {
                confFiles.getParameters().addAll(propFilesParameter.getParameters());
            }
        }
    }
}
