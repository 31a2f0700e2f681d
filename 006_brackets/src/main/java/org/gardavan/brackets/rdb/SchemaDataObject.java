/*
 * Models a schema as a directory node tagged SCHEMA. Its children are two TablesDataObject nodes
 * that share its connection: one lists tables and the other lists views.
 */
package org.gardavan.brackets.rdb;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class SchemaDataObject extends AbstractDataObject {
    protected Connection connection;
    protected String catalog;
    protected String name;

    public SchemaDataObject(String name, String url, Connection connection) {
        // The catalog stays null, and TablesDataObject later replaces it with the schema name when
        // it queries metadata.
        this(null, name, url, connection);
    }

    public SchemaDataObject(String catalog, String name, String url, Connection connection) {
        super(DataObjectType.DIRECTORY, url);
        this.connection = connection;
        this.catalog = catalog;
        this.name = name;
        addTag("entityType", "SCHEMA");
    }

    public List<DataObject> getChildren() throws IOException {
        List<TablesDataObject> tablesDataObjects = new ArrayList<>();
        // Child URLs append a segment to this node's URL. For example, "db/sales" gives
        // "db/sales/Tables" for type TABLE and "db/sales/Views" for type VIEW, and the Views
        // suffix is what tags the second child as VIEWS.
        TablesDataObject tdo = new TablesDataObject(String.format("%s/Tables", getUrl()), catalog, name,
                connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new TablesDataObject(String.format("%s/Views", getUrl()), catalog, name, connection, "VIEW");
        tablesDataObjects.add(tdo);
        return (List) tablesDataObjects;
    }
}
