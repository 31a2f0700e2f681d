// Stand-in for the maker's datax library: helpers over a set of column descriptions.
package org.gardavan.datax.util.sd;

import java.util.List;

import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;

public abstract class ColumnSetMetadataUtils {

    // The type of each column, in column order
    public static DataType[] extractDataTypes(ColumnSetMetadata columnSetMetadata) {
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        DataType[] dataTypes = new DataType[columns.size()];
        for (int i = 0; i < dataTypes.length; i++) {
            dataTypes[i] = columns.get(i).getType();
        }
        return dataTypes;
    }
}
