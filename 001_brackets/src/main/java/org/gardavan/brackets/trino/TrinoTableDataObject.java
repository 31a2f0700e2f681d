/*
 * Fetches one page of rows from a single table or view: getData turns the request parameters into
 * an equality filter, adds a schema prefix and limit/offset, then passes the SQL text to the
 * inherited getData.
 */
package org.gardavan.brackets.trino;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class TrinoTableDataObject extends TableDataObject
{
    /**
     * A null or empty schema means the table name is used without a prefix.
     */
    protected String schema;
    public TrinoTableDataObject(String url, Connection connection, String schema)
    {
        super( url,  connection);
        this.schema = schema;
    }


    @Override
    public PlRowSet getData(Map<String,Object> requestParameters, DataPage page) throws IOException {
        String sql = "select * from %s%s %s %s";
        String schemaPrefix = "";
        if (StringUtils.isNotEmpty(schema)) {
            schemaPrefix = schema + ".";
        }
        String where = " where ";
        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> paramKeys = new LinkedList<>();
            for (Map.Entry<String, Object> entry : requestParameters
                    .entrySet()) {
                paramKeys.add(entry.getKey());
            }
            for (int i = 0; i < paramKeys.size(); i++) {
                String key = paramKeys.get(i);
                // Every parameter value must be a String or null, otherwise this cast throws
                // ClassCastException.
                String value = (String)requestParameters.get(key);
                where += "\"" + key.replace("\"", "\"\"") + "\"="
                        + (value == null ? "null" : "'" + value.replace("'", "''") + "'");
                if (i != paramKeys.size() - 1) {
                    where += " and ";
                }
            }
        }else{
            where = "";
        }
        // Page numbers start at 1: page 3 of size 20 gives limit 20 OFFSET 40.
        String limit = String.format(" limit %s OFFSET %s", page.getPageSize(), (page.getPageNo()-1) * page.getPageSize());
        // With schema s, table t and one parameter a=1 this yields select * from s.t  where
        // "a"='1'  limit 20 OFFSET 40.
        return getData(String.format(sql, schemaPrefix, name, where, limit));
    }

}
