// Stand-in for the maker's moql library: the columns of a query result.
package org.gardavan.moql;

import java.util.LinkedList;
import java.util.List;

public class RecordSetDefinition {

    protected List<ColumnDefinition> columns = new LinkedList<ColumnDefinition>();

    public List<ColumnDefinition> getColumns() {
        return columns;
    }
}
