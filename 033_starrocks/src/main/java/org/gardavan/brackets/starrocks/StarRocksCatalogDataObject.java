/*
 * Represents one StarRocks catalog as a directory node whose children are its schemas, listed by
 * switching the shared connection's session catalog and running show schemas. Because that
 * connection is shared with the source and other nodes, listing the children leaves the session on
 * this catalog.
 */
package org.gardavan.brackets.starrocks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.rdb.CatalogDataObject;
import org.gardavan.brackets.rdb.SqlRunner;

public class StarRocksCatalogDataObject extends CatalogDataObject {

    protected Connection connection;

    protected String catalog;

    protected String url;

    StarRocksDialect dialect = new StarRocksDialect();

    protected SqlRunner sqlRunner = new SqlRunner();

    public StarRocksCatalogDataObject(String catalog, String url,
                                      Connection connection) {
        super(catalog, url, connection);
        this.connection = connection;
        this.catalog = catalog;
        this.url = url;
    }

    @Override
    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    /**
     * Takes each schema name from column 1 and builds its child URL as this URL, "/", schema.
     */
    @Override
    public List<DataObject> getChildren() {
        List<StarRocksSchemaDataObject> schemaDataObjects = new ArrayList<>();
        try {
            sqlRunner.update(connection, dialect.setCatalog(catalog));
            ResultSet rs = sqlRunner.query(connection, dialect.showSchemas());
            while (rs.next()) {
                String schema = rs.getString(1);
                String url = String.format("%s/%s", this.url, schema);
                StarRocksSchemaDataObject schemaDataObject =
                    new StarRocksSchemaDataObject(catalog, schema, url, connection);
                // Schemas of any catalog other than "default_catalog" are tagged as neither
                // modifiable nor deletable.
                if (!"default_catalog".equals(catalog)) {
                    schemaDataObject.addTag("modifiable", "false");
                    schemaDataObject.addTag("deletable", "false");
                }
                schemaDataObjects.add(schemaDataObject);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // The raw cast lets the list of schema objects be returned as List<DataObject>.
        return (List) schemaDataObjects;
    }

    /**
     * Returns the full schema list; the pattern is not applied.
     */
    @Override
    public List<DataObject> getChildren(String pattern) {
        return getChildren();
    }
}
