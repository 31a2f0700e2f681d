/*
 * Combines the data source with every manage interface into one database source, and adds listing
 * of child data objects under a schema. The one-argument listing returns an empty list by default;
 * the pattern forms build on it, so overriding it is what makes filtering return anything.
 */
package org.gardavan.brackets.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.graph.Graph;

public interface ManageableDbSource extends DataSource, PartitionManageable, RestraintManageable, PrimaryKeyManageable, IndexManageable, ViewManageable, SchemaTableManageable, DataManageable, CatalogManageable {
    public default List<DataObject> getChildrenDataObject(String schema)
            throws IOException {
        return new ArrayList<>();
    }

    /**
     * The catalog argument is ignored and the call goes straight to the schema-and-pattern form.
     */
    public default List<DataObject> getChildrenDataObject(String catalog, String schema, String pattern)
            throws IOException {
        return getChildrenDataObject(schema, pattern);
    }

    public default List<DataObject> getChildrenDataObject(String schema, String pattern)
            throws IOException {
        Validate.notEmpty(pattern, "namePattern is empty!");

        List<DataObject> list = getChildrenDataObject(schema);
        List<DataObject> result = new LinkedList<>();
        for (DataObject dataObject : list) {
            // Match is a case-insensitive substring test using the root locale: pattern "ord"
            // keeps ORDERS and order_items but not CUSTOMERS.
            if (dataObject.getName().toLowerCase(Locale.ROOT)
                    .contains(pattern.toLowerCase(Locale.ROOT))) {
                result.add(dataObject);
            }
        }

        return result;
    }

    public default List<Graph> getGraph(String catalog,String schema, String id) {
        return null;
    }
}
