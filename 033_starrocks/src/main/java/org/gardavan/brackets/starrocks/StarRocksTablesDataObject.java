/*
 * Lists the tables or views of one schema in a StarRocks catalog as child data objects.
 * getChildren picks the table type from the url suffix. getTables first switches the connection to
 * the catalog, then runs the listing query. It wraps each TABLE_NAME row in a
 * StarRocksTableDataObject whose url is this url, a slash and the name.
 */
package org.gardavan.brackets.starrocks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.rdb.TablesDataObject;

public class StarRocksTablesDataObject extends TablesDataObject {

    protected String catalog;

    protected StarRocksDialect dialect = new StarRocksDialect();

    protected SqlRunner sqlRunner = new SqlRunner();

    public StarRocksTablesDataObject(String url,String catalog, String schema, Connection connection,String... tableType) {
        super(url, schema, connection,tableType);
        this.catalog=catalog;
        // Only a url that ends in "Views" counts as a views listing here, while the child object
        // tests with contains.
        if (url.endsWith("Views")) {
            addTag("entityType", "VIEWS");
        } else {
            addTag("entityType", "TABLES");
        }
    }

    public DataObjectType getType() {
        return DataObjectType.DIRECTORY;
    }

    public List<DataObject> getChildren() {
        if (url.endsWith("Views")) {
            return getTables("VIEW");
        }
        return getTables("BASE TABLE");
    }

    protected List<DataObject> getTables(String type) {
        List<DataObject> result = new LinkedList<DataObject>();
        try {
            // The listing query is built from schema and type only, so it depends on this catalog
            // switch having run first on the same connection.
            sqlRunner.update(connection,dialect.setCatalog(catalog),new Object[]{});
            ResultSet resultSet = sqlRunner.query(connection,dialect.showTables(schema,type));
            while (resultSet.next()) {
                String name = resultSet.getString("TABLE_NAME");
                String url = String.format("%s/%s", this.url, name);
                StarRocksTableDataObject tableDataObject = new StarRocksTableDataObject(url, connection,catalog,schema, name);
                // tables of external catalogs are read-only
                if(!"default_catalog".equals(catalog)){
                    tableDataObject.addTag("modifiable","false");
                    tableDataObject.addTag("deletable","false");
                }
                result.add(tableDataObject);
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so getChildren declares no checked exception.
            throw new BracketRuntimeException(e);
        }
        return result;
    }

}
