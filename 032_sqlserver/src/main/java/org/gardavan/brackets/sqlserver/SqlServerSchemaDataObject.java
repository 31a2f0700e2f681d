/*
 * Represents one schema whose children are two fixed grouping nodes, Tables and Views. Each node
 * lists the schema's objects of the matching JDBC table type over the shared connection.
 */
package org.gardavan.brackets.sqlserver;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.SchemaDataObject;
import org.gardavan.brackets.rdb.TablesDataObject;

public class SqlServerSchemaDataObject extends SchemaDataObject {

    public SqlServerSchemaDataObject(String name, String url, Connection connection) {
        super(name, url, connection);
    }

    public List<DataObject> getChildren() {
        List<TablesDataObject> tablesDataObjects = new ArrayList();
        // The node URLs append /Tables and /Views to the schema URL. The schema name is passed on
        // as the JDBC schema filter.
        TablesDataObject tdo = new SQLServerTablesDataObject(String.format("%s/Tables", getUrl()),
                name, connection, "TABLE");
        tablesDataObjects.add(tdo);
        tdo = new SQLServerTablesDataObject(String.format("%s/Views", getUrl()),
                name, connection, "VIEW");
        tablesDataObjects.add(tdo);
        return (List) tablesDataObjects;
    }

    /**
     * The pattern is ignored, and the same two nodes are returned as by getChildren().
     */
    public List<DataObject> getChildren(String pattern){
        return getChildren();
    }
}
