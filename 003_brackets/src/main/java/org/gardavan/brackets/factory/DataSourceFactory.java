/*
 * Contract for building a DataSource from connection settings and a context.
 * FSBracketSourceFactory is one implementation.
 */
package org.gardavan.brackets.factory;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public interface DataSourceFactory {

    DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext);
}
