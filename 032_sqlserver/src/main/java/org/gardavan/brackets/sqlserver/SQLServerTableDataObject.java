/*
 * Reads rows of one SQL Server table by building a SELECT TOP query, optionally qualified by
 * schema and filtered by equality on each request parameter. The query text is run through the
 * inherited getData(String).
 */
package org.gardavan.brackets.sqlserver;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class SQLServerTableDataObject extends TableDataObject {

    protected String schema;

    public SQLServerTableDataObject(String url,
                                    Connection connection, String schema) {
        super(url, connection);
        this.schema = schema;
    }


    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        // The placeholders are, in order: the TOP clause, the schema prefix, the table name and
        // the WHERE clause.
        String sql = "select %s * from %s%s %s";

        String schemaPrefix = "";
        if (StringUtils.isNotEmpty(schema)) {
            schemaPrefix = schema + ".";
        }
        String where = " where ";
        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> keys = new LinkedList<String>();
            for (Map.Entry<String, Object> entry : requestParameters.entrySet()
            ) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // Keys are bracket-quoted with ] doubled, and values are single-quoted with '
                // doubled. A null value yields key=null, and a non-String value fails the cast.
                // For example, {id: "7", name: "O'Hara"} gives where [id]='7' and
                // [name]='O''Hara', in map iteration order.
                String value = (String) requestParameters.get(key);
                where += "[" + key.replace("]", "]]") + "]=" + (value == null ? "null" : "'" + value.replace("'", "''") + "'");
                if (i != keys.size() - 1) {
                    where += " and ";
                }
            }
        } else {
            where = "";
        }
        // TOP counts every row up to the end of the requested page, not just that page: page 3 of
        // size 20 gives TOP 60. With no parameters, schema dbo and table t, the query becomes
        // select  TOP 60 * from dbo.t .
        String limit = String.format(" TOP %s", page.getPageNo() * page.getPageSize());
        return getData(String.format(sql, limit, schemaPrefix, name, where));
    }

}
