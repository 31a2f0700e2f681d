/*
 * Represents one table or view as structured data and reads a page of its rows by building a
 * SELECT over catalog.schema.name. Request parameters become equality filters joined with and, and
 * the page size becomes the LIMIT. The query itself runs through the inherited getData(String).
 */
package org.gardavan.brackets.presto;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class PrestoTableDataObject extends TableDataObject {
    protected String schema;
    protected String catalog;

    public PrestoTableDataObject(String url, Connection connection, String catalog, String schema, String name) {
        super(url, connection);
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;

        // Any URL containing Views, such as .../Views/v1, is tagged as VIEW; all others are tagged
        // as TABLE.
        if (url.contains("Views")) {
            addTag("entityType", "VIEW");
        } else {
            addTag("entityType", "TABLE");
        }
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.STRUCTED;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        String sql = "select * from %s.%s.%s %s %s";
        String where = " where ";
        // Keys are double-quoted, with embedded double quotes doubled. Values made of an optional
        // minus, digits and an optional fraction go in bare. Others are single-quoted with single
        // quotes doubled, e.g. id=42 and name=O'Hara give where "id"=42 and "name"='O''Hara'.
        // Every value must be a String for the cast to succeed. Null or empty parameters give no
        // WHERE clause.
        if (requestParameters != null && !requestParameters.isEmpty()) {
            List<String> keys = new LinkedList<String>();
            for (Map.Entry<String, Object> entry : requestParameters.entrySet()) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = (String) requestParameters.get(key);
                where += "\"" + key.replace("\"", "\"\"") + "\"=" + (value == null || value.matches("-?[0-9]+(\\.[0-9]+)?") ? value : "'" + value.replace("'", "''") + "'");
                if (i != keys.size() - 1) {
                    where += " and ";
                }
            }
        } else {
            where = "";
        }

        // Only the page size is used, with no offset, so each call returns at most that many rows
        // from the start of the result.
        String limit = String.format("limit %s", page.getPageSize());

        return getData(String.format(sql, this.catalog, this.schema, this.name, where, limit));
    }
}
