/*
 * Represents one schema as a directory node tagged entityType SCHEMA, whose children are two fixed
 * grouping nodes for tables and views. Listing the children runs no query; it only builds the two
 * nodes from the catalog, schema and shared connection.
 */
package org.gardavan.brackets.starrocks;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class StarRocksSchemaDataObject extends SchemaDataObject {

    protected String catalog;

    protected String schema;

    protected String url;

    protected Connection connection;

    public StarRocksSchemaDataObject(String catalog, String schema, String url,
                                     Connection connection) {
        super(schema, url, connection);
        this.catalog = catalog;
        this.schema = schema;
        this.url = url;
        this.connection = connection;
        addTag("entityType", "SCHEMA");
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() {
        // Child URLs are this URL plus "/Tables" and "/Views", paired with the types TABLE and
        // VIEW, tables first.
        List<StarRocksTablesDataObject> tablesDataObjects = new ArrayList<>();

        StarRocksTablesDataObject tdo =
            new StarRocksTablesDataObject(String.format("%s/Tables", url), catalog, schema,
                connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo =
            new StarRocksTablesDataObject(String.format("%s/Views", url), catalog, schema,
                connection, "VIEW");
        tablesDataObjects.add(tdo);

        return (List) tablesDataObjects;
    }

    /**
     * Returns the same two nodes; the pattern is not applied.
     */
    @Override
    public List<DataObject> getChildren(String pattern) {
        return getChildren();
    }
}
