/*
 * Represents one database as a browse directory tagged CATALOG; its only child is a Tables
 * directory, built fresh on each getChildren call.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.client.VectorDBClient;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class VectorDatabaseObject extends AbstractDataObject {
    protected VectorDBClient vectorDBClient;
    protected String database;

    public VectorDatabaseObject(String database, String url, VectorDBClient vectorDBClient) {
        this.name = database;
        this.alias = database;
        this.database = database;
        this.vectorDBClient = vectorDBClient;
        this.url = url;
        type = DataObjectType.DIRECTORY;
        addTag("entityType", "CATALOG");
    }

    @Override
    public List<DataObject> getChildren() {
        List<DataObject> tablesDataObjects = new ArrayList<>();
        // The child URL is this database's URL plus "/Tables", e.g. base/db1/Tables, and the child
        // gets name, which the constructor set to the database name.
        VectorDBTablesObject tdo = new VectorDBTablesObject(name, String.format("%s/Tables", url), vectorDBClient);
        tablesDataObjects.add(tdo);
        return tablesDataObjects;
    }
}
