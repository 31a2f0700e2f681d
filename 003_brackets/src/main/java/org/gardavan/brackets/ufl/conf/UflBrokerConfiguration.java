/*
 * Holds a broker's settings: URL, broker type, base directory and a list of parameter objects. The
 * fields are protected so subclasses can read them directly.
 */
package org.gardavan.brackets.ufl.conf;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.Parameterization;

public class UflBrokerConfiguration {
    protected String url;
    protected String brokerType;
    protected String baseDir;
    /**
     * Starts as an empty LinkedList, so parameters can be added through getPropParams without a
     * setter call.
     */
    protected List<Parameterization> propParams = new LinkedList<Parameterization>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBrokerType() {
        return brokerType;
    }

    public void setBrokerType(String brokerType) {
        this.brokerType = brokerType;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public List<Parameterization> getPropParams() {
        return propParams;
    }

    public void setPropParams(List<Parameterization> propParams) {
        this.propParams = propParams;
    }

}
