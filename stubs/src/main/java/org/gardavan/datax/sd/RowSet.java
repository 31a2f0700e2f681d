// Stand-in for the maker's datax library: rows of values under a column set.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

public interface RowSet extends Serializable {
    ColumnSetMetadata getColumnSetMetadata();

    List<Object[]> getRows();

    int getRowsCount();

    void addRow(Object[] row);

    void addRows(List<Object[]> rows);
}
