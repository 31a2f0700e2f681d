/*
 * Supplies the Doris data source to the framework: each call builds a new ManageableDorisSource
 * from the given connection settings and context and returns it, keeping no reference.
 */
package org.gardavan.brackets.doris;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class DorisBracketSourceFactory implements DataSourceFactory {

    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        ManageableDorisSource sysDS = new ManageableDorisSource(
                connectionSettings, dataSourceContext);

        return sysDS;
    }

}
