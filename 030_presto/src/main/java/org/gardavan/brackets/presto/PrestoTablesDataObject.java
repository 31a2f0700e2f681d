/*
 * Represents the Tables or Views group of one schema and lists its members as
 * PrestoTableDataObject children. It uses JDBC getTables filtered by catalog, schema and the table
 * types given to the constructor. Each child URL is this group's URL plus the table name.
 */
package org.gardavan.brackets.presto;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.TablesDataObject;

public class PrestoTablesDataObject extends TablesDataObject {
    protected String catalog;

    public PrestoTablesDataObject(String url, String catalog, String schema, Connection connection,
                                  String... tableType) {
        super(url, schema, connection, tableType);
        this.catalog = catalog;
        // URLs ending in Views are tagged VIEWS; all others are tagged TABLES.
        if (url.endsWith("Views")) {
            addTag("entityType", "VIEWS");
        } else {
            addTag("entityType", "TABLES");
        }
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // A null name pattern matches every table; column 3 of the result is TABLE_NAME in the
            // JDBC getTables layout.
            ResultSet resultSet = metadata.getTables(this.catalog, this.schema, null,
                    this.tableType);
            List<DataObject> result = new LinkedList<DataObject>();
            while (resultSet.next()) {
                String name = resultSet.getString(3);
                String url = String.format("%s/%s", this.url, name);
                PrestoTableDataObject tableDataObject = new PrestoTableDataObject(url,
                        this.connection, this.catalog, this.schema, name);
                // Tables under the system catalog are tagged as neither modifiable nor deletable,
                // matching the schema tags set by PrestoCatalogDataObject.
                if ("system".equals(this.catalog)) {
                    tableDataObject.addTag("modifiable", "false");
                    tableDataObject.addTag("deletable", "false");
                }
                result.add(tableDataObject);
            }
            return result;
        } catch (SQLException e) {
            // SQL failures surface as IOException, the checked exception this method declares.
            throw new IOException(e);
        }
    }
}
