/*
 * Creates an HdfsSource from the given connection settings and context; the factory keeps no
 * state, so each call returns a new, unopened source.
 */
package org.gardavan.brackets.ufl.hdfs;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class HdfsSourceFactory implements DataSourceFactory {

    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        return new HdfsSource(connectionSettings, dataSourceContext);
    }

}
