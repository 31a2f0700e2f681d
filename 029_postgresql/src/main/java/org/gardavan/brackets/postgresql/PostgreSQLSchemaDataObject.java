/*
 * Represents one schema whose children are always the same two folders, Tables and Views. Each
 * folder is a PostgreSQLTablesDataObject that shares this schema's connection, has a URL made from
 * the schema URL plus /Tables or /Views, and carries a TABLE or VIEW filter.
 */
package org.gardavan.brackets.postgresql;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class PostgreSQLSchemaDataObject extends SchemaDataObject {

    public PostgreSQLSchemaDataObject(String name, String url, Connection connection) {
        super(name, url, connection);
    }


    @Override
    public List<DataObject> getChildren() {
        List<PostgreSQLTablesDataObject> tablesDataObjects = new ArrayList<>();
        PostgreSQLTablesDataObject tdo = new PostgreSQLTablesDataObject(String.format("%s/Tables", this.getUrl()), this.name, connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new PostgreSQLTablesDataObject(String.format("%s/Views", this.getUrl()), this.name, connection, "VIEW");
        tablesDataObjects.add(tdo);
        return (List) tablesDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) throws IOException {
        // The pattern is ignored, and both folders are always returned.
        return getChildren();
    }
}
