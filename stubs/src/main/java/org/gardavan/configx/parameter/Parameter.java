// Stand-in for the maker's configx library: a named configuration value.
package org.gardavan.configx.parameter;

public class Parameter extends Parameterization {
    private static final long serialVersionUID = 1L;

    protected String value;

    public Parameter() {
    }

    public Parameter(String name) {
        super(name);
    }

    public Parameter(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getValue(String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getValueAsBoolean() {
        return Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
