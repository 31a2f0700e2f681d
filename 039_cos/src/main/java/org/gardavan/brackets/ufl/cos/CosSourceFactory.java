/*
 * Creates a new CosSource from the given connection settings and context for each call. The source
 * is returned unopened, so callers must call open() before using it.
 */
package org.gardavan.brackets.ufl.cos;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class CosSourceFactory implements DataSourceFactory
{

    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        return new CosSource(connectionSettings, dataSourceContext);
    }

}
