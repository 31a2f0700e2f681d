/*
 * Builds a REST application source whose data services come from the "alienvault" descriptor set,
 * turning each descriptor into an AlienVaultDataServiceObject.
 */
package org.gardavan.brackets.app.alienvault;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public class AlienVaultAppSource extends RestAppSource {

    public AlienVaultAppSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        loadDataServiceDescriptors("alienvault");
    }

    @Override
    protected AbstractDataServiceObject buildDataServiceObject(DataServiceDescriptor dataServiceDescriptor) {
        if (dataServiceDescriptor.getPluginInterface().equals(AlienVaultDataServiceObject.class.getName())) {
            return new AlienVaultDataServiceObject(dataServiceDescriptor, this);
        } else {
            // A descriptor naming any other plugin interface class is rejected, so services built
            // here are always AlienVaultDataServiceObject instances.
            throw new UnsupportedOperationException();
        }
    }
}
