// Stand-in for the maker's moql library: the result of a query, its column definitions and its records.
package org.gardavan.moql;

import java.util.LinkedList;
import java.util.List;

public class RecordSet {

    protected RecordSetDefinition recordSetDefinition;

    protected List<Object[]> records = new LinkedList<Object[]>();

    public RecordSet(RecordSetDefinition recordSetDefinition) {
        this.recordSetDefinition = recordSetDefinition;
    }

    public RecordSetDefinition getRecordSetDefinition() {
        return recordSetDefinition;
    }

    public List<Object[]> getRecords() {
        return records;
    }
}
