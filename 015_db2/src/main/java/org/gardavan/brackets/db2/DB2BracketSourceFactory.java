/*
 * Plugs DB2 into the data-source factory mechanism: each createDataSource call builds a new
 * ManageableDB2Source from the given connection settings and context, with no caching or reuse
 * between calls.
 */
package org.gardavan.brackets.db2;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * DB2的brackets源工厂
 *
 */
public class DB2BracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings,
                                       DataSourceContext dataSourceContext) {
        ManageableDB2Source generalMySqlSource = new ManageableDB2Source(connectionSettings,
                dataSourceContext);
        return generalMySqlSource;
    }
}
