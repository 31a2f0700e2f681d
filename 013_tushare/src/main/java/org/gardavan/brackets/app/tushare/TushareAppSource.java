/*
 * Creates the Tushare application source on top of the generic REST source, loading its data
 * service descriptors during construction. Only a descriptor whose plugin interface is
 * TushareDataServiceObject can be turned into a service object; any other kind is refused.
 */
package org.gardavan.brackets.app.tushare;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public class TushareAppSource extends RestAppSource
{

    public TushareAppSource(DataSourceConnectionSettings connectionSettings,
        DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
        // This runs after super(...) has stored the settings and context, so the descriptors are
        // loaded once the base source is set up.
        loadDataServiceDescriptors("tushare");
    }

    public AbstractDataServiceObject buildDataServiceObject(
        DataServiceDescriptor dataServiceDescriptor)
    {
        // The comparison uses the fully qualified class name; a null plugin interface throws
        // NullPointerException, and any other value falls through to
        // UnsupportedOperationException.
        if (dataServiceDescriptor.getPluginInterface()
            .equals(TushareDataServiceObject.class.getName())) {
            return new TushareDataServiceObject(dataServiceDescriptor, this);
        }
        throw new UnsupportedOperationException();
    }

}
