/*
 * Factory that builds the management-capable Oracle source, ManageableOracleSource, from the given
 * connection settings and data source context.
 */
package org.gardavan.brackets.oracle;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class OracleBracketSourceFactory implements DataSourceFactory{
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        ManageableOracleSource generalMySqlSource = new ManageableOracleSource(connectionSettings,dataSourceContext);

        return generalMySqlSource;
    }
}
