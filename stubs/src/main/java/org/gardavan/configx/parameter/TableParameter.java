// Stand-in for the maker's configx library: a named table of rows under a head of columns.
package org.gardavan.configx.parameter;

import java.util.LinkedList;
import java.util.List;

public class TableParameter extends Parameterization {
    private static final long serialVersionUID = 1L;

    protected TableHead head;

    protected List<RowParameter> parameters = new LinkedList<RowParameter>();

    public TableParameter() {
    }

    public TableParameter(String name, TableHead head) {
        super(name);
        this.head = head;
    }

    public TableHead getHead() {
        return head;
    }

    public List<RowParameter> getParameters() {
        return parameters;
    }

    public void addParameter(RowParameter row) {
        parameters.add(row);
    }
}
