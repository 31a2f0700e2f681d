// Stand-in for the maker's configx library: the column definitions of a table parameter.
package org.gardavan.configx.parameter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TableHead implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean horizontal = true;

    protected List<Parameter> parameters = new LinkedList<Parameter>();

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void addParameter(Parameter column) {
        parameters.add(column);
    }
}
