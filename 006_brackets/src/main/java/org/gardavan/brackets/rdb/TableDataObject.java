/*
 * Wraps one table or view as a structured data node that reads rows, column metadata and row
 * counts over a shared JDBC connection, using the table name held by the superclass. Paged reads
 * build a SELECT from equality filters and a LIMIT clause, then run it through the same path as
 * raw SQL. SQLExceptions are rethrown as IOExceptions.
 */
package org.gardavan.brackets.rdb;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;

public class TableDataObject extends AbstractDataObject implements StructedSolidDataObject {
    protected Connection connection;

    public TableDataObject(String url, Connection connection) {
        super(DataObjectType.STRUCTED, url);
        this.connection = connection;
        // The match is made anywhere in the URL, so a node created under a ".../Views" parent is
        // tagged VIEW and every other node is tagged TABLE.
        if (url.contains("Views")) {
            addTag("entityType", "VIEW");
        } else {
            addTag("entityType", "TABLE");
        }
    }

    public ColumnSetMetadata getColumnSetMetadata(String schema) throws IOException {
        try {
            // An empty or null schema falls back to the connection's current schema; the catalog
            // always comes from the connection.
            if (StringUtils.isEmpty(schema)) {
                schema = connection.getSchema();
            }

            return DBUtils.getTableMetadata(connection, connection.getCatalog(), schema, name);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) throws IOException {
        String sql = "select * from %s %s %s";
        String where = " where ";

        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> keys = new LinkedList<String>();
            for (Map.Entry<String,Object> entry : requestParameters.entrySet()) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // Column names are pasted into the SQL unquoted, so they are first restricted to
                // letters, digits, underscore, dollar and dot.
                Validate.isTrue(key.matches("[\\p{L}\\p{N}_$.]+"), "invalid column name: %s", key);
                // Null, numbers and booleans are written bare; anything else is quoted, with
                // backslashes and single quotes doubled. For example, {"city": "O'Neil", "id": 7}
                // gives city='O''Neil' and id=7, in the map's iteration order.
                Object value = requestParameters.get(key);
                where += key + "=" + (value == null || value instanceof Number || value instanceof Boolean ? value
                        : "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'");
                // " and " goes only between conditions, never after the last one.
                if (i!=keys.size()-1) {
                    where+= " and ";
                }
            }
        } else {
            where = "";
        }
        // Pages are 1-based: pageNo 3 with pageSize 20 gives " limit 40,20". The page must not be
        // null.
        String limit = String.format(" limit %s,%s", (page.getPageNo() - 1) * page.getPageSize(), page.getPageSize());
        // With no filters the where part is empty, so the first page of 20 from orders reads
        // "select * from orders   limit 0,20".
        return getData(String.format(sql, name, where, limit));
    }

    public long getDataSize() throws IOException {
        try {
            return DBUtils.getSize(connection, name);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public boolean isSupportSqlRequest() {
        return true;
    }

    /**
     * Runs any SQL on the shared connection and passes the table name along to DBUtils; null or
     * empty SQL is rejected first.
     */
    public PlRowSet getData(String sql) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");

        try {
            return DBUtils.getPlData(name, connection, sql);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public PlRowSet getData(String sql, int limit) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");

        try {
            return DBUtils.getPlData(name, connection, sql, limit);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
