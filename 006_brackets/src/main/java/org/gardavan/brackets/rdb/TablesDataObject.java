/*
 * Lists the tables or views of one schema as TableDataObject children, querying JDBC
 * DatabaseMetaData with the table types given at construction. Each child shares this node's
 * connection, and its URL is this URL plus the child's name.
 */
package org.gardavan.brackets.rdb;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.exception.BracketRuntimeException;

public class TablesDataObject extends AbstractDataObject {

    protected String[] tableType;
    protected Connection connection;
    protected String catalog;
    protected String schema;

    public TablesDataObject(String url, String schema, Connection connection, String... tableType) {
        this(url, null, schema, connection, tableType);
    }

    public TablesDataObject(String url, String catalog, String schema, Connection connection, String... tableType) {
        super(DataObjectType.DIRECTORY, url);
        this.tableType = tableType;
        this.connection = connection;
        this.catalog = catalog;
        this.schema = schema;
        // Only a URL ending in "Views" is tagged VIEWS; SchemaDataObject builds exactly that
        // suffix for its view child.
        if (url.endsWith("Views")) {
            addTag("entityType", "VIEWS");
        } else {
            addTag("entityType", "TABLES");
        }

    }

    public List<DataObject> getChildren() throws IOException {
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // When no catalog is set, the schema name is also passed as the catalog. The null name
            // pattern matches every table of the given types.
            ResultSet resultSet = metadata.getTables(catalog == null ? schema : catalog, schema, null, tableType);
            List<DataObject> result = new LinkedList<DataObject>();
            while (resultSet.next()) {
                // Column 3 of a getTables result is TABLE_NAME.
                String name = resultSet.getString(3);
                String url = String.format("%s/%s", this.url, name);
                result.add(new TableDataObject(url, connection));
            }
            return result;
        } catch (SQLException e) {
            // Metadata failures are thrown unchecked rather than as the IOException the signature
            // declares.
            throw new BracketRuntimeException(e);
        }
    }

    public String[] getTableType() {
        return tableType;
    }
}
