// Stand-in for the maker's datax library: a named list of columns.
package org.gardavan.datax.sd;

import java.util.LinkedList;
import java.util.List;

public class GeneralColumnSetMetadata implements ColumnSetMetadata {
    private static final long serialVersionUID = 1L;

    protected String name;

    protected List<ColumnMetadata> columns = new LinkedList<ColumnMetadata>();

    public GeneralColumnSetMetadata() {
    }

    public GeneralColumnSetMetadata(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    @Override
    public void setColumns(List<ColumnMetadata> columns) {
        this.columns = columns;
    }
}
