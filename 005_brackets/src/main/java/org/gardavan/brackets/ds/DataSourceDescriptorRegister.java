/*
 * Process-wide registry of data source descriptors keyed by descriptor name, held in one static
 * map; every method is synchronized on the class, so threads reading and writing it see one
 * consistent map.
 */
package org.gardavan.brackets.ds;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataSourceDescriptorRegister {

    private DataSourceDescriptorRegister() {
    }

    protected final static Map<String, DataSourceDescriptor> sources = new HashMap<String, DataSourceDescriptor>();

    public static synchronized void register(
            DataSourceDescriptor dataSourceDescriptor) {
        // Registering a name that is already present replaces the earlier descriptor.
        sources.put(dataSourceDescriptor.getName(), dataSourceDescriptor);
    }

    public synchronized static DataSourceDescriptor getDescriptor(
            String sourceType) {
        return sources.get(sourceType);
    }

    public synchronized static List<String> getSourceTypes(
            DataSourceCategory category) {
        List<String> result = new LinkedList<String>();
        // Linear scan; categories are compared with ==, and an empty list comes back when none
        // match.
        for (DataSourceDescriptor value : sources.values()) {
            if (value.getDataSourceCategory() == category) {
                result.add(value.getName());
            }
        }
        return result;
    }

    public static synchronized void unRegister(String sourceType) {
        sources.remove(sourceType);
    }
}
