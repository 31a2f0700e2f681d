/*
 * Factory hook that creates a new ShodanAppSource on every call, passing the connection settings
 * and context through unchanged.
 */
package org.gardavan.brackets.app.shodan;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * ShodanAppSourceFactory是Shodan的DataSource工厂
 *
 */
public class ShodanAppSourceFactory implements DataSourceFactory {

    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        return new ShodanAppSource(connectionSettings, dataSourceContext);
    }

}
