/*
 * Connects ClickHouse to the data source factory contract. Each createDataSource call builds a new
 * ManageableClickHouseSource from the given settings and context, with nothing cached or reused
 * between calls.
 */
package org.gardavan.brackets.clickhouse;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class ClickHouseBracketSourceFactory implements
        DataSourceFactory
{
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        ManageableClickHouseSource clickHouseSource = new ManageableClickHouseSource(
                connectionSettings, dataSourceContext);
        return clickHouseSource;
    }
}
