// Stand-in for the maker's datax library: row set conversions.
package org.gardavan.datax.util.sd;

import java.util.List;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public abstract class RowSetUtils {

    // A JSON array with one object a row, keyed by the column names
    public static JsonArray toJson(PlRowSet rowSet) {
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        List<ColumnMetadata> columns = rowSet.getColumnSetMetadata().getColumns();
        for (Object[] row : rowSet.getRows()) {
            JsonObject object = new JsonObject();
            for (int i = 0; i < columns.size(); i++) {
                object.add(columns.get(i).getName(), gson.toJsonTree(row[i]));
            }
            array.add(object);
        }
        return array;
    }

    // A row set of the records, one column a column definition, typed by the first record's values
    public static PlRowSet trans2PlRowSet(RecordSet recordSet) {
        List<ColumnDefinition> definitions = recordSet.getRecordSetDefinition().getColumns();
        List<Object[]> records = recordSet.getRecords();
        GeneralColumnSetMetadata columnSet = new GeneralColumnSetMetadata();
        for (int i = 0; i < definitions.size(); i++) {
            Object value = records.isEmpty() ? null : records.get(0)[i];
            columnSet.getColumns().add(new GeneralColumnMetadata(definitions.get(i).getName(),
                    DataTypeUtils.getType(value)));
        }
        PlRowSet rowSet = new GeneralPlRowSet(null, columnSet);
        rowSet.addRows(records);
        return rowSet;
    }
}
