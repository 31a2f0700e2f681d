/*
 * Creates a new OssSource on each call, passing the connection settings and data-source context
 * through unchanged.
 */
package org.gardavan.brackets.ufl.oss;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class OssSourceFactory implements DataSourceFactory
{

    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        return new OssSource(connectionSettings, dataSourceContext);
    }
}
