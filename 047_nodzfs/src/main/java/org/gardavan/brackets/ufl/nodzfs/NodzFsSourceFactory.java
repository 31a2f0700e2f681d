/*
 * Creates a new NodzFsSource for each call and passes it the connection settings and context
 * unchanged.
 */
package org.gardavan.brackets.ufl.nodzfs;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class NodzFsSourceFactory implements DataSourceFactory
{
	public DataSource createDataSource(
			DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext)
	{
		return new NodzFsSource(connectionSettings, dataSourceContext);
	}
}
