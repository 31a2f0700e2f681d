/*
 * Factory hook that builds the manageable Snowflake source, so each data source it returns also
 * supports schema, table, column and view management.
 */
package org.gardavan.brackets.snowflake;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class SnowFlakeBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        // Creates a fresh instance on every call; nothing is cached or shared between sources.
        ManageableSnowFlakeSource snowFlakeSource = new ManageableSnowFlakeSource(connectionSettings, dataSourceContext);
        return snowFlakeSource;
    }
}
