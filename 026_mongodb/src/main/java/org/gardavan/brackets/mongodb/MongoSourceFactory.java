/*
 * Implements DataSourceFactory by creating a ManagableMongoSource for the given settings and
 * context. The source is not opened here, so callers must call open() before using it.
 */
package org.gardavan.brackets.mongodb;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class MongoSourceFactory implements DataSourceFactory
{

    public MongoSourceFactory()
    {
    }

    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings,
                                       DataSourceContext dataSourceContext)
    {
        return new ManagableMongoSource(connectionSettings, dataSourceContext);
    }
}
