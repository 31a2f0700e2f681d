/*
 * Returns a new ManageablePostgreSQLSource built from the given connection settings and context on
 * each call, so asking this factory for a DataSource yields the managing PostgreSQL source.
 */
package org.gardavan.brackets.postgresql;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class PostgreSQLBracketSourceFactory implements DataSourceFactory {

    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        ManageablePostgreSQLSource generalMySqlSource = new ManageablePostgreSQLSource(
                connectionSettings, dataSourceContext);
        return generalMySqlSource;
    }

}
