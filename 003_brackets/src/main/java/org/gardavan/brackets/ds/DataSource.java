/*
 * Contract for a connection to one external data store: its category, type, name, URL and
 * configuration, an open/close lifecycle with an availability check, and lookup of data objects
 * and their descriptors by URL. Navigation over the objects comes from HierarchicalAccessor.
 */
package org.gardavan.brackets.ds;

import java.io.Closeable;
import java.io.IOException;

import org.gardavan.base.interfaces.Tagable;
import org.gardavan.configx.parameter.GroupParameter;

public interface DataSource extends Tagable<String>, HierarchicalAccessor, Closeable {
    /**
     * If data source need prepare enviroment,
     * Returns true after prepared,
     * ret false if needn't prepared
     */
    boolean buildEnviroment() throws IOException;

    DataSourceCategory getDataSourceCategory();

    String getType();

    String getName();

    String getUrl();

    GroupParameter getConfiguration();

    void open() throws IOException;

    void close() throws IOException;

    void availableTest() throws IOException;

    DataObject getDataObject(String url) throws IOException;

    DataObjectDescriptor getDataObjectDescriptor(String url) throws IOException;

}
