/*
 * Factory that creates a new CensysAppSource from the given connection settings and context on
 * every call.
 */
package org.gardavan.brackets.app.censys;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class CensysAppSourceFactory implements DataSourceFactory {
	@Override
	public DataSource createDataSource(
			DataSourceConnectionSettings connSettings, DataSourceContext context) {
		return new CensysAppSource(connSettings, context);
	}

}
