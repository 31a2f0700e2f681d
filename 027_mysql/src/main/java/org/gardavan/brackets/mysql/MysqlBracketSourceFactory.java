/*
 * Creates the data source for this module. Each call returns a new ManageableMySqlSource, the
 * MySQL source with its management operations, built from the given settings and context.
 */
package org.gardavan.brackets.mysql;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class MysqlBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        ManageableMySqlSource generalMySqlSource = new ManageableMySqlSource(connectionSettings, dataSourceContext);
        return generalMySqlSource;
    }
}
