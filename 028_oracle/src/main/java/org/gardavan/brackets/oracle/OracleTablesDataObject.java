/*
 * Lists the tables or views of one schema as OracleTableDataObject children, using JDBC metadata
 * filtered by the table types given at construction.
 */
package org.gardavan.brackets.oracle;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.TablesDataObject;

public class OracleTablesDataObject extends TablesDataObject{
    public OracleTablesDataObject(String url, String schema,Connection connection,String ... tableType) {
        super(url, schema, connection, tableType);
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // A null name pattern matches every table, and the type array limits the results, for
            // example to TABLE and SYSTEM TABLE.
            ResultSet resultSet = metadata.getTables(connection.getCatalog(), schema, null, tableType);
            try {
            List<DataObject> result = new LinkedList<DataObject>();
            while (resultSet.next()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                // In JDBC, column 3 of getTables is TABLE_NAME, so each child URL is this URL plus
                // /name.
                String name = resultSet.getString(3);
                String url = String.format("%s/%s", this.url, name);
                result.add(new OracleTableDataObject(url, connection));
            }
            return result;
            } finally {
                // Closes the result set even when building a child fails.
                resultSet.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
