/*
 * Represents one Snowflake schema in a browsable data-object tree. Its children are two fixed
 * groups, Tables and Views, addressed under the schema's URL.
 */
package org.gardavan.brackets.snowflake;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.SchemaDataObject;

public class SnowFlakeSchemaDataObject extends SchemaDataObject {

    public SnowFlakeSchemaDataObject(String catalog, String name, String url, Connection connection) {
        super(catalog, name, url, connection);
    }
    @Override
    public List<DataObject> getChildren() {
        List<SnowFlakeTablesDataObject> tablesDataObjects = new ArrayList<>();
        // Both groups share this schema's catalog, name and connection. They differ only in URL
        // suffix and in the type string passed, TABLE or VIEW.
        SnowFlakeTablesDataObject tdo = new SnowFlakeTablesDataObject(String.format("%s/Tables", getUrl()), this.catalog,
                this.name, this.connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new SnowFlakeTablesDataObject(String.format("%s/Views", getUrl()), this.catalog,
                this.name, this.connection, "VIEW");
        tablesDataObjects.add(tdo);
        // The raw List cast lets the subclass-typed list be returned as List<DataObject>.
        return (List) tablesDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        // The pattern is not applied; both groups are returned.
        return getChildren();
    }
}
