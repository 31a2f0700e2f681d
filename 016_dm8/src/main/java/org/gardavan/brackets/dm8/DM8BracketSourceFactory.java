/*
 * Each call builds a new ManageableDM8Source from the given connection settings and context and
 * returns it as a generic DataSource, so no instance is shared between calls.
 */
package org.gardavan.brackets.dm8;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class DM8BracketSourceFactory implements DataSourceFactory {

	@Override
	public DataSource createDataSource(
			DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		ManageableDM8Source generalMySqlSource = new ManageableDM8Source(connectionSettings, dataSourceContext);
		return generalMySqlSource;
	}

}
