/*
 * Represents one schema as a directory node with two fixed children, a Tables folder and a Views
 * folder, which list objects of type TABLE and VIEW. No query runs here; listing happens when a
 * folder's own children are requested.
 */
package org.gardavan.brackets.mysql;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class TrinoSchemaDataObject extends SchemaDataObject {

    protected String catalog;
    protected String schema;
    protected String url;
    protected Connection connection;


    public TrinoSchemaDataObject(String catalog, String schema,String url,  Connection connection) {
        super(schema, url,connection);
        this.catalog = catalog;
        this.schema = schema;
        this.url = url;
        this.connection = connection;
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() {
        List<TrinoTablesDataObject> tablesDataObjects = new ArrayList<>();
        // e.g. URL "trino/hive/default" gives "trino/hive/default/Tables", filtered to type TABLE.
        TrinoTablesDataObject tdo = new TrinoTablesDataObject(String.format("%s/Tables", url),  catalog,schema, connection,"TABLE");
        tablesDataObjects.add(tdo);
        tdo= new TrinoTablesDataObject(String.format("%s/Views", url),  catalog,schema, connection,"VIEW");
        tablesDataObjects.add(tdo);
        // A new list with new folder objects is built on each call.
        return (List)tablesDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) throws IOException {
        // The pattern is not applied; both folders are returned.
        return getChildren();
    }
}
