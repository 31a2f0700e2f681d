// Stand-in for the maker's configx library: a named group of parameters (groups, tables and values).
package org.gardavan.configx.parameter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupParameter extends Parameterization {
    private static final long serialVersionUID = 1L;

    protected List<Parameterization> parameters = new LinkedList<Parameterization>();

    public GroupParameter() {
    }

    public GroupParameter(String name) {
        super(name);
    }

    public List<Parameterization> getParameters() {
        return parameters;
    }

    public void addParameter(Parameterization parameter) {
        parameters.add(parameter);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parameterization> T getParameter(String name) {
        for (Parameterization parameter : parameters) {
            if (name.equals(parameter.getName())) {
                return (T) parameter;
            }
        }
        return null;
    }

    public <T extends Parameterization> T checkAndGetParameter(String name) {
        T parameter = getParameter(name);
        if (parameter == null) {
            throw new IllegalArgumentException(String.format("The parameter '%s' doesn't exist!", name));
        }
        return parameter;
    }

    public void removeParameter(String name) {
        for (Iterator<Parameterization> it = parameters.iterator(); it.hasNext(); ) {
            if (name.equals(it.next().getName())) {
                it.remove();
            }
        }
    }

    public String getParameterValue(String name) {
        Parameterization parameter = getParameter(name);
        return parameter instanceof Parameter ? ((Parameter) parameter).getValue() : null;
    }

    public String getParameterValue(String name, String defaultValue) {
        String value = getParameterValue(name);
        return value != null ? value : defaultValue;
    }

    public int getParameterValueAsInt(String name) {
        return Integer.parseInt(((Parameter) checkAndGetParameter(name)).getValue().trim());
    }

    public int getParameterValueAsInt(String name, int defaultValue) {
        String value = getParameterValue(name);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getParameterValueAsBoolean(String name, boolean defaultValue) {
        String value = getParameterValue(name);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
