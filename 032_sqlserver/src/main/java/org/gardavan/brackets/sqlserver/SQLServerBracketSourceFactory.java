/*
 * Creates a new ManageableSQLServerSource from the given settings and context on every call, so
 * each data source has its own dialect and SQL runner and nothing is cached.
 */
package org.gardavan.brackets.sqlserver;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class SQLServerBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        return new ManageableSQLServerSource(connectionSettings, dataSourceContext);
    }
}
