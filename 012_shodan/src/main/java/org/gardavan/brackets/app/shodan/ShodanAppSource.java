/*
 * Provides a REST-based data source that loads its service descriptors under the key "shodan" and
 * turns each one into a service object. Only descriptors whose plugin interface names
 * ShodanDataServiceObject are accepted. Those objects are marked as structured data and keep this
 * source as their broker.
 */
package org.gardavan.brackets.app.shodan;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestAppSource;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

/**
 * ShodanAppSource是Shodan的DataSource实现
 *
 */
public class ShodanAppSource extends RestAppSource {

    public ShodanAppSource(DataSourceConnectionSettings connectionSettings,
                           DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        loadDataServiceDescriptors("shodan");
    }

    @Override
    public AbstractDataServiceObject buildDataServiceObject(
            DataServiceDescriptor dataServiceDescriptor) {
        // The match is on the exact fully qualified class name, so any other string fails, and a
        // null plugin interface throws NullPointerException here.
        if (dataServiceDescriptor.getPluginInterface().equals(
                ShodanDataServiceObject.class.getName())) {
            ShodanDataServiceObject object = new ShodanDataServiceObject(
                    dataServiceDescriptor, this);
            object.setType(DataObjectType.STRUCTED);
            return object;
        } else {
            // Unrecognised plugin interfaces are rejected with an unchecked exception rather than
            // a null result.
            throw new UnsupportedOperationException();
        }
    }
}
