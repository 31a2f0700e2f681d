/*
 * Represents one schema as a directory whose children are always exactly two fixed groups, Tables
 * and Views, built without querying the server. Each group is a PrestoTablesDataObject that
 * carries the catalog, schema and connection onward and filters by JDBC table type TABLE or VIEW.
 */
package org.gardavan.brackets.presto;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class PrestoSchemaDataObject extends SchemaDataObject {

    protected String catalog;
    protected String schema;

    protected String url;

    protected Connection connection;

    public PrestoSchemaDataObject(String catalog, String schema, String url, Connection connection) {
        super(schema, url, connection);
        this.catalog = catalog;
        this.schema = schema;
        this.url = url;
        this.connection = connection;
        // Every schema object is tagged with entityType SCHEMA.
        addTag("entityType", "SCHEMA");
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() {
        List<PrestoTablesDataObject> tablesDataObjects = new ArrayList<>();
        // Group URLs are this schema's URL plus /Tables or /Views; PrestoTablesDataObject picks
        // its tag from that ending.
        PrestoTablesDataObject tdo = new PrestoTablesDataObject(String.format("%s/Tables", this.url), this.catalog, this.schema,
                this.connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new PrestoTablesDataObject(String.format("%s/Views", this.url), this.catalog, this.schema,
                this.connection, "VIEW");
        tablesDataObjects.add(tdo);
        return (List) tablesDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) throws IOException {
        return getChildren();
    }

}
