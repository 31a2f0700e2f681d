/*
 * Creates data sources for this module: every call returns a new ManageablePrestoSource built from
 * the given settings and context, so callers get the management operations as well as browsing.
 */
package org.gardavan.brackets.presto;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class PrestoBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        ManageablePrestoSource prestoSource = new ManageablePrestoSource(connectionSettings, dataSourceContext);
        return prestoSource;
    }
}
