// Stand-in for the maker's datax library: a row set held in memory.
package org.gardavan.datax.sd;

import java.util.LinkedList;
import java.util.List;

public class GeneralPlRowSet implements PlRowSet {
    private static final long serialVersionUID = 1L;

    protected String name;

    protected ColumnSetMetadata columnSetMetadata;

    protected List<Object[]> rows = new LinkedList<Object[]>();

    public GeneralPlRowSet(String name, ColumnSetMetadata columnSetMetadata) {
        this.name = name;
        this.columnSetMetadata = columnSetMetadata;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata() {
        return columnSetMetadata;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public int getRowsCount() {
        return rows.size();
    }

    @Override
    public void addRow(Object[] row) {
        rows.add(row);
    }

    @Override
    public void addRows(List<Object[]> rows) {
        this.rows.addAll(rows);
    }
}
