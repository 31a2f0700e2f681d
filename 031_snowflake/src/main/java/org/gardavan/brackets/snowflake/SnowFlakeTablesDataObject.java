/*
 * Lists the tables of one schema in the connection's current catalog, filtered by the given table
 * types. Each table becomes a SnowFlakeTableDataObject that shares this object's connection.
 */
package org.gardavan.brackets.snowflake;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.TablesDataObject;

public class SnowFlakeTablesDataObject extends TablesDataObject {

    public SnowFlakeTablesDataObject(String url, String catalog,
                                     String schema, Connection connection, String... tableType) {
        super(url, catalog, schema, connection, tableType);
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        try {
            DatabaseMetaData metadata = this.connection.getMetaData();
            // A null name pattern matches every table. The catalog comes from the connection at
            // call time, not from the constructor argument.
            ResultSet resultSet = metadata.getTables(
                    this.connection.getCatalog(), this.schema, null, this.tableType);
            List<DataObject> result = new LinkedList<DataObject>();
            while (resultSet.next()) {
                // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                String name = resultSet.getString(3);
                // The child URL is this object's URL plus "/" plus the table name.
                // SnowFlakeSource.getDataObjectDescriptor splits URLs in that same form to find
                // the schema.
                String url = String.format("%s/%s", this.url, name);
                result.add(new SnowFlakeTableDataObject(
                        this.connection.getCatalog(), url, connection, this.schema));
            }
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
