/*
 * Creates a new ManageableStarRocksSource for each call, so callers receive the variant with
 * catalog, DDL and view operations instead of the plain StarRocksSource.
 */
package org.gardavan.brackets.starrocks;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class StarRocksFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(
        DataSourceConnectionSettings connectionSettings,
        DataSourceContext dataSourceContext) {
        ManageableStarRocksSource starRocksSource = new ManageableStarRocksSource(connectionSettings, dataSourceContext);

        return starRocksSource;
    }
}
