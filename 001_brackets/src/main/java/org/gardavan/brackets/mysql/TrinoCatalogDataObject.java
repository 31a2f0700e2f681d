/*
 * Represents one Trino catalog as a directory node in the browse tree. Its children come from JDBC
 * database metadata: the schemas of this catalog, each wrapped in a TrinoSchemaDataObject whose
 * URL is this URL plus the schema name. The connection is the one supplied by the source; it is
 * shared and is neither opened nor closed here.
 */
package org.gardavan.brackets.mysql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.CatalogDataObject;

public class TrinoCatalogDataObject extends CatalogDataObject {

    protected Connection connection;
    protected String catalog;
    protected String url;

    public TrinoCatalogDataObject(String catalog, String url, Connection connection) {
        super(catalog, url, connection);
        this.connection = connection;
        this.catalog = catalog;
        this.url =url;
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() {
        List<TrinoSchemaDataObject> schemaDataObjects = new ArrayList<>();
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            // A null schema pattern applies no filter on schema name, so every schema of the
            // catalog is listed.
            ResultSet schemas = metadata.getSchemas(catalog, null);
            while (schemas.next()) {
                String schema = schemas.getString("TABLE_SCHEM");
                // e.g. URL "trino/hive" and schema "default" give "trino/hive/default".
                String url = String.format("%s/%s",this.url, schema);
                TrinoSchemaDataObject schemaDataObject = new TrinoSchemaDataObject(catalog, schema,
                        url,  connection);
                schemaDataObjects.add(schemaDataObject);
            }

        } catch (SQLException e) {
            // getChildren declares no checked exception here, so the SQLException is wrapped
            // unchecked.
            throw new RuntimeException(e);
        }

        // The raw cast returns the schema list as List<DataObject> without copying it.
        return (List)schemaDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) throws IOException {
        // The pattern is not applied; all schemas of the catalog are returned.
        return getChildren();
    }
}
