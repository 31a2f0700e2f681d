/*
 * Schema node in the browse tree whose children are two fixed folder nodes, one for tables and one
 * for views of this schema, both sharing the parent's connection.
 */
package org.gardavan.brackets.db2;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.SchemaDataObject;

/**
 * DB2 Schema节点对象
 *
 */
public class DB2SchemaDataObject extends SchemaDataObject {

    public DB2SchemaDataObject(String name, String url, Connection connection) {
        super(name, url, connection);
    }

    @Override
    public List<DataObject> getChildren() {
        // Builds a fresh list on each call; the folder URLs "<schema url>/Tables" and "<schema
        // url>/Views" are stripped back out by DB2Source.getDataObjectDescriptor when it resolves
        // a table's schema.
        List<DB2TablesDataObject> tablesDataObjects = new ArrayList<>();
        DB2TablesDataObject tdo = new DB2TablesDataObject(String.format("%s/Tables", getUrl()), name, connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new DB2TablesDataObject(String.format("%s/Views", getUrl()), name, connection, "VIEW");
        tablesDataObjects.add(tdo);
        return (List)tablesDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        return getChildren();
    }
}
