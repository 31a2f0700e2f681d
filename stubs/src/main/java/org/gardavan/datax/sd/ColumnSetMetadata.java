// Stand-in for the maker's datax library: the description of a set of columns.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

public interface ColumnSetMetadata extends Serializable {
    String getName();

    List<ColumnMetadata> getColumns();

    void setColumns(List<ColumnMetadata> columns);

    default void addColumn(ColumnMetadata column) {
        getColumns().add(column);
    }
}
