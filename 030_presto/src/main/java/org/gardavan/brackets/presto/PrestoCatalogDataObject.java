/*
 * Represents one Presto catalog as a directory in the browse tree and lists its schemas as
 * PrestoSchemaDataObject children. Schema names come from JDBC getSchemas for this catalog, and
 * each child URL is this catalog's URL plus the schema name. All children share the connection
 * passed in.
 */
package org.gardavan.brackets.presto;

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

public class PrestoCatalogDataObject extends CatalogDataObject {

    protected Connection connection;

    protected String catalog;

    protected String url;

    public PrestoCatalogDataObject(String name, String url, Connection connection) {
        super(name, url, connection);
        this.connection = connection;
        this.catalog = name;
        this.url = url;
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    @Override
    public List<DataObject> getChildren() {
        List<PrestoSchemaDataObject> schemaDataObjects = new ArrayList<>();

        try {
            DatabaseMetaData metadata = connection.getMetaData();

            // A null schema pattern means schemas are not narrowed by name, so every schema in the
            // catalog is returned.
            ResultSet schemas = metadata.getSchemas(catalog, null);
            while (schemas.next()) {
                String schema = schemas.getString("TABLE_SCHEM");
                String url = String.format("%s/%s", this.url, schema);
                PrestoSchemaDataObject schemaDataObject = new PrestoSchemaDataObject(catalog, schema, url, this.connection);
                // Schemas under the system catalog are tagged as neither modifiable nor deletable.
                if ("system".equals(catalog)) {
                    schemaDataObject.addTag("modifiable", "false");
                    schemaDataObject.addTag("deletable", "false");
                }
                schemaDataObjects.add(schemaDataObject);

            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The raw cast lets the list of schema objects be returned as a list of DataObject.
        return (List) schemaDataObjects;
    }

    /**
     * The pattern is not applied; every schema is returned.
     */
    @Override
    public List<DataObject> getChildren(String pattern) throws IOException {
        return getChildren();
    }

}
