/*
 * Creates a new, unopened MinIOSource for each set of connection settings and context, so callers
 * must call open() on the result before any file operation.
 */
package org.gardavan.brackets.ufl.minio;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class MinIOSourceFactory implements DataSourceFactory {
    public MinIOSourceFactory() {}

    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings,
                                       DataSourceContext dataSourceContext) {
        return new MinIOSource(connectionSettings, dataSourceContext);
    }
}
