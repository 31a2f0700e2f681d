// Stand-in for the maker's configx library: the common base of every configuration parameter.
package org.gardavan.configx.parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Parameterization implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;

    /** UI-control properties (c_Compox and the like), kept as XML attributes. */
    protected Map<String, String> ctrlProperties = new LinkedHashMap<String, String>();

    protected Parameterization() {
    }

    protected Parameterization(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCtrlProperty(String key) {
        return ctrlProperties.get(key);
    }

    public void setCtrlProperty(String key, String value) {
        ctrlProperties.put(key, value);
    }

    public Map<String, String> getCtrlProperties() {
        return ctrlProperties;
    }
}
