/*
 * Creates a new, unopened CephSource on every call from the given settings and context, so callers
 * must call open on it before use.
 */
package org.gardavan.brackets.ufl.ceph;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * 说明：Ceph数据源工厂<br>
 */
public class CephSourceFactory implements DataSourceFactory
{

    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        return new CephSource(connectionSettings, dataSourceContext);
    }

}
