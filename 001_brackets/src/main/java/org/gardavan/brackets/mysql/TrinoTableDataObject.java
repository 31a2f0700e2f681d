/*
 * Represents one table or view as structured data that can be read. getData turns request
 * parameters into equality conditions joined with AND, quotes column names and values, adds a row
 * limit from the page size, and hands the finished query to the inherited getData(String).
 */
package org.gardavan.brackets.mysql;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class TrinoTableDataObject extends TableDataObject {

    protected String schema;
    protected String catalog;
    /**
     * The name is stored in the field inherited from TableDataObject.
     */
    public TrinoTableDataObject(String url, Connection connection,String catalog,String schema, String name) {
        super(url,  connection);
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.STRUCTED;
    }



    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) throws IOException {
        String sql = "select * from %s.%s.%s %s %s";
        // The surrounding spaces keep the keywords apart when the clause is joined to the rest.
        String where=" where ";
        // Without parameters there is no WHERE clause, e.g. hive, web, t and page size 50 give
        // "select * from hive.web.t  limit 50".
        if (requestParameters == null || requestParameters.isEmpty()) {
            where = "";
        } else {
            // Keys are copied in the map's iteration order, which sets the order of the
            // conditions.
            List<String> keys = new LinkedList();
            for (Map.Entry<String, Object> entry : requestParameters.entrySet()) {
                keys.add(entry.getKey());
            }

            for (int i = 0; i < keys.size(); ++i) {
                String key = keys.get(i);
                // Each value must be a String or null; any other type fails with
                // ClassCastException.
                String value = (String) requestParameters.get(key);
                where = where + quoteIdentifier(key) + "=" + quoteLiteral(value);
                // e.g. {"id":"7","k":"a"} gives " where "id"='7' and "k"='a'", with no "and" after
                // the last condition.
                if (i != keys.size() - 1) {
                    where = where + " and ";
                }
            }
        }

        // Only the page size is used, so at most that many rows are requested.
        String limit = String.format("limit %s", page.getPageSize());
        return getData(String.format(sql, catalog, schema,name,where,limit));
    }

    private static String quoteIdentifier(String identifier) {
        // Embedded double quotes are doubled, e.g. a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value) {
        // A null value is written as the bare keyword null.
        if (value == null) {
            return "null";
        }
        // Embedded single quotes are doubled, e.g. O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }
}
