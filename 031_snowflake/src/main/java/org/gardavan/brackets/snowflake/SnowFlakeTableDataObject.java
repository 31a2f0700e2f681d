/*
 * Builds a paged SELECT over catalog.schema.table. Each request parameter becomes an equality
 * filter joined with "and", and the query is passed to the inherited getData(String).
 */
package org.gardavan.brackets.snowflake;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class SnowFlakeTableDataObject extends TableDataObject {

    protected String schema;

    protected String catalog;

    public SnowFlakeTableDataObject(
            String catalog, String url, Connection connection,
            String schema) {
        super(url, connection);
        this.schema = schema;
        this.catalog = catalog;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        String sql = "select * from %s.%s.%s %s %s";
        String where = " where ";
        // A null or empty map leaves the WHERE part blank, so the query reads the whole table,
        // limited by the page.
        if (requestParameters == null || requestParameters.size() <= 0) {
            where = "";
        } else {
            // Copies the keys into a list so the index can tell when the last key is reached and
            // no trailing " and " is added.
            List<String> keys = new LinkedList<String>();
            for (Map.Entry<String, Object> entry : requestParameters
                    .entrySet()) {
                keys.add(entry.getKey());
            }

            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = String.valueOf(requestParameters.get(key));
                // A column name must start with a letter or underscore, then use only letters,
                // digits, "_" or "$". Any other key fails the whole call with IOException.
                if (!key.matches("[A-Za-z_][A-Za-z0-9_$]*"))
                    throw new IOException("Invalid column name: " + key);
                where += (key + "='" + value.replace("\\", "\\\\").replace("'", "''") + "'");
                if (i != keys.size() - 1)
                    where += " and ";
            }
        }
        // Page numbers start at 1: pageNo 3 with pageSize 20 gives " limit 20 OFFSET 40". page
        // must not be null.
        String limit = String.format(" limit %s OFFSET %s",
                page.getPageSize(), (page.getPageNo() - 1) * page.getPageSize());
        return getData(String.format(sql, catalog, schema, this.name, where, limit));
    }
}
