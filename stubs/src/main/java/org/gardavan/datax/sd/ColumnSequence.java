// Stand-in for the maker's datax library: an ordered list of column names (a key).
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ColumnSequence implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;

    protected List<String> columnNames = new LinkedList<String>();

    public ColumnSequence() {
    }

    public ColumnSequence(List<String> columnNames) {
        this.columnNames = new LinkedList<String>(columnNames);
    }

    public ColumnSequence(String name, List<String> columnNames) {
        this(columnNames);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public boolean contains(String columnName) {
        return columnNames.contains(columnName);
    }
}
