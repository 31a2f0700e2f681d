/*
 * Builds a new GcsSource for each createDataSource call and passes the settings and context on
 * unchanged; the broker is set up in the GcsSource constructor.
 */
package org.gardavan.brackets.ufl.gcs;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class GcsSourceFactory implements DataSourceFactory {

    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        return new GcsSource(connectionSettings, dataSourceContext);
    }
}
