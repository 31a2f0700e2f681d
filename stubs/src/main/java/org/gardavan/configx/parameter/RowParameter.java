// Stand-in for the maker's configx library: one row of a table parameter, a cell per column.
package org.gardavan.configx.parameter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RowParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Parameter> parameters = new LinkedList<Parameter>();

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public String getParameterValue(String column) {
        for (Parameter parameter : parameters) {
            if (column.equals(parameter.getName())) {
                return parameter.getValue();
            }
        }
        return null;
    }

    public byte[] getParameterValueAsBytes(String column) {
        String value = getParameterValue(column);
        return value == null ? null : Base64.decodeBase64(value);
    }
}
