/*
 * Acts as the "Tables" directory under one database. Each getChildren call lists the database's
 * collections from the server and wraps each one in a VectorDBTableObject whose URL is this
 * directory's URL plus the collection name.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.Collection;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.TablesDataObject;

public class VectorDBTablesObject extends TablesDataObject {
    private String url;
    private String database;
    protected VectorDBClient vectorDBClient;

    public VectorDBTablesObject(String database, String url, VectorDBClient vectorDBClient) {
        super(url, "", null, new String[]{""});
        this.database=database;
        this.url = url;
        this.vectorDBClient = vectorDBClient;
        type = DataObjectType.DIRECTORY;

        // Uses the same suffix rule as the table objects: a URL ending in "Views" marks a views
        // directory.
        if (url.endsWith("Views")) {
            this.addTag("entityType", "VIEWS");
        } else {
            this.addTag("entityType", "TABLES");
        }
    }

    @Override
    public List<DataObject> getChildren() {
        List<DataObject> tableObjects = new ArrayList<>();
        List<Collection> collections =vectorDBClient.database(database).listCollections();
        for (Collection collection : collections) {
            String name=collection.getCollection();
            String url = String.format("%s/%s", this.url, name);
            VectorDBTableObject tableObject = new VectorDBTableObject(database,name, url, vectorDBClient);
            // Each child is tagged modifiable=false; for url base/db1/Tables and a collection
            // named docs, the child URL is base/db1/Tables/docs.
            tableObject.addTag("modifiable","false");
            tableObjects.add(tableObject);
        }
        return tableObjects;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
