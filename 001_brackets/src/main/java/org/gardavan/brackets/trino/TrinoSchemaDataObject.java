/*
 * Represents one schema as a node with exactly two children, a tables listing and a views listing,
 * both bound to this schema's name and connection.
 */
package org.gardavan.brackets.trino;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class TrinoSchemaDataObject extends SchemaDataObject
{

    public TrinoSchemaDataObject(String name, String url, Connection connection)
    {
        super(name, url, connection);
    }

    @Override
    public List<DataObject> getChildren() {
        List<TrinoTablesDataObject> tables = new ArrayList<>();
        // Child URLs extend the schema URL, so if getUrl() returns a/sales the children are
        // a/sales/Tables and a/sales/Views.
        TrinoTablesDataObject tdo = new TrinoTablesDataObject(String.format("%s/Tables", getUrl()), name, this.connection, "TABLE");
        tables.add(tdo);
        tdo = new TrinoTablesDataObject(String.format("%s/Views", getUrl()), name, this.connection, "VIEW");
        tables.add(tdo);
        // The raw cast is needed because a List of TrinoTablesDataObject is not a List of
        // DataObject in Java generics.
        return (List) tables;
    }

    @Override
    public List<DataObject> getChildren(String keyWord) throws IOException
    {
        // The keyword is ignored, so filtered and unfiltered lookups return the same two children.
        return getChildren();
    }
}
