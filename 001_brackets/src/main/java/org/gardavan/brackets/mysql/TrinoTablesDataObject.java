/*
 * Represents a Tables or Views folder inside a schema. Its children come from JDBC getTables,
 * filtered to this catalog, schema and the table types given at construction; each row becomes a
 * TrinoTableDataObject whose URL is this folder's URL plus the table name.
 */
package org.gardavan.brackets.mysql;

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

public class TrinoTablesDataObject extends TablesDataObject {

    protected String catalog;

    public TrinoTablesDataObject(String url, String catalog, String schema, Connection connection,  String... tableType) {
        super(url, schema, connection, tableType);
        this.catalog = catalog;
    }


    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() throws IOException {

        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // A null name pattern lists every object of the requested types, e.g. {"TABLE"} or
            // {"VIEW"} from TrinoSchemaDataObject.
            ResultSet resultSet = metadata.getTables(catalog, schema, null, tableType);
            List<DataObject> result = new LinkedList<>();
            while (resultSet.next()) {
                // Column 3 of a JDBC getTables result is the table name.
                String name = resultSet.getString(3);
                String url = String.format("%s/%s", this.url, name);
                result.add(new TrinoTableDataObject(url, connection, catalog, schema, name));
            }

            return result;
        } catch (SQLException e) {
            // SQL failures surface as IOException, the checked exception this method declares.
            throw new IOException(e);
        }
    }


}
