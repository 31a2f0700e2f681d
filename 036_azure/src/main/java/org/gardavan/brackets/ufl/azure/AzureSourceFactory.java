/*
 * Returns a new AzureSource built from the given settings and context on each call, so every data
 * source has its own broker.
 */
package org.gardavan.brackets.ufl.azure;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * Azure数据源工厂
 */
public class AzureSourceFactory implements DataSourceFactory {

	@Override
	public DataSource createDataSource(
			DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		return new AzureSource(connectionSettings, dataSourceContext);
	}

}
