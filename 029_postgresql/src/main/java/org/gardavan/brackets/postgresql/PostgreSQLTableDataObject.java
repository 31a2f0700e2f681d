/*
 * Builds and runs one paged select on a single table, filtering rows by the request parameters as
 * equality tests joined with "and". The schema and table names are always double-quoted. Parameter
 * keys are quoted only when they are not plain identifiers, and values become escape-string
 * literals. The finished SQL goes to the inherited getData(String).
 */
package org.gardavan.brackets.postgresql;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class PostgreSQLTableDataObject extends TableDataObject {

    protected String schema;

    public PostgreSQLTableDataObject(String url, Connection connection,
                                     String schema) {
        super(url, connection);
        this.schema = schema;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters,
                            DataPage page) throws IOException {
        String sql = "select * from %s%s %s %s";
        String schemaPrefix = "";
        if (StringUtils.isNotEmpty(this.schema)) {
            // With a null or empty schema, the prefix stays empty and the table name is left
            // unqualified.
            schemaPrefix = quoteName(this.schema) + ".";
        }
        String where = " where ";
        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> keys = new LinkedList<>();
            for (Map.Entry<String, Object> entry : requestParameters
                    .entrySet()) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // Every value must be a String or null, because any other type fails this cast.
                String value = (String) requestParameters.get(key);
                where += quoteIdentifier(key) + "=" + quoteLiteral(value);
                if (i != keys.size() - 1) {
                    where += " and ";
                }
            }
        } else {
            where = "";
        }
        // Page numbers start at 1, so pageNo 3 with pageSize 20 gives limit 20 OFFSET 40.
        String limit = String.format(" limit %s OFFSET %s", page.getPageSize(), (page.getPageNo() - 1) * page.getPageSize());
        // For example, schema s, table t and {a:"x"} give select * from "s"."t"  where a=E'x'
        // limit 20 OFFSET 40. The order of the conditions follows the map's iteration.
        return getData(String.format(sql,schemaPrefix, quoteName(name), where,limit));
    }

    private static String quoteName(String identifier) {
        return "\"" + String.valueOf(identifier).replace("\"", "\"\"") + "\"";
    }

    private static String quoteIdentifier(String identifier) {
        String text = String.valueOf(identifier);
        // A plain identifier is left bare, so PostgreSQL folds its letters to lower case. Any
        // other key is double-quoted, with embedded quotes doubled.
        if (text.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
            return text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value) {
        if (value == null) {
            return "null";
        }
        // In an E'' string a backslash starts an escape, so backslashes are doubled along with
        // single quotes. For example, O'Ne\x becomes E'O''Ne\\x'.
        return "E'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
