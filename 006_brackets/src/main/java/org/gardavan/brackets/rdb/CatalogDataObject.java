/*
 * Models a database catalog as a directory node tagged with entityType CATALOG, holding the
 * connection and catalog name meant for its child nodes.
 */
package org.gardavan.brackets.rdb;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class CatalogDataObject extends AbstractDataObject {
    protected Connection connection;
    protected String name;

    public CatalogDataObject(String name, String url, Connection connection) {
        super(DataObjectType.DIRECTORY, url);
        this.connection = connection;
        this.name = name;
        addTag("entityType", "CATALOG");
    }

    public List<DataObject> getChildren() throws IOException {
        // Each call returns a new empty list; the raw cast lets a list typed for SchemaDataObject
        // be returned as List<DataObject>.
        List<SchemaDataObject> schemaDataObjects = new ArrayList<>();
        return (List) schemaDataObjects;
    }

}
