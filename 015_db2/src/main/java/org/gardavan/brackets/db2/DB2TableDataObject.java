/*
 * Builds and runs a paged DB2 select over the inherited table name: an optional schema prefix,
 * request parameters as equality filters joined by and, then an offset,count limit, passed to the
 * inherited string overload of getData.
 */
package org.gardavan.brackets.db2;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class DB2TableDataObject extends TableDataObject {
    /**
     * Empty or null leaves the table name unqualified.
     */
    protected String schema;

    public DB2TableDataObject(String url, Connection connection,
                                 String schema) {
        super(url, connection);
        this.schema = schema;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) throws IOException {
        String sql = "select * from %s%s %s %s";
        String schemaPrefix = "";
        if (StringUtils.isNotEmpty(schema)) {
            schemaPrefix = schema + ".";
        }
        String where = " where ";
        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> keys = new LinkedList<>();
            for (Map.Entry<String, Object> entry : requestParameters.entrySet()) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // Keys go into the SQL unquoted, so each must match this column-name pattern or
                // Validate throws IllegalArgumentException.
                Validate.isTrue(key.matches("[A-Za-z_][A-Za-z0-9_$#@.]*"), "invalid column name: %s", key);
                // Quotes are doubled, so O'Neil becomes 'O''Neil'; a null value becomes the text
                // null.
                String value = String.valueOf(requestParameters.get(key)).replace("'", "''");
                where += key + "='" + value + "'";
                if (i != keys.size() - 1) {
                    where += " and ";
                }
            }
        } else {
            where = "";
        }
        // Offset is (pageNo - 1) * pageSize, so page 3 of size 20 gives limit 40,20.
        String limit = String.format(" limit %s,%s", (page.getPageNo() - 1) * page.getPageSize(), page.getPageSize());
        return getData(String.format(sql, schemaPrefix, name, where, limit));
    }
}
