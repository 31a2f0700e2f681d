/*
 * Caches, per source name, a data source descriptor and the factory built from it in two
 * unsynchronized maps; the getters return null for an unknown name, and adding a descriptor
 * discards any factory cached for that name.
 */
package org.gardavan.brackets.ds;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.factory.DataSourceFactory;

public class DatasourceFactoryBuilder {
    /**
     * Filled by addFactory; an entry is dropped whenever a descriptor for the same name is added.
     */
    protected Map<String, DataSourceFactory> factoryMap           = new HashMap<String, DataSourceFactory>();

    protected Map<String, DataSourceDescriptor> dataSourceDescriptorMap = new HashMap<String, DataSourceDescriptor>();

    public void addFactory(String sourceName,
            DataSourceFactory factory) {
        factoryMap.put(sourceName, factory);
    }

    public DataSourceFactory getFactory(String sourceName) {
        return factoryMap.get(sourceName);
    }

    public void addDataSourceDescriptor(String sourceName,
            DataSourceDescriptor dataSourceDescriptor) {
        dataSourceDescriptorMap.put(sourceName, dataSourceDescriptor);
        factoryMap.remove(sourceName); // a new descriptor: the factory is loaded from its jars again
    }

    public DataSourceDescriptor getDataSourceDescriptor(String sourceName) {
        return dataSourceDescriptorMap.get(sourceName);
    }
}
