/*
 * Creates a new HuggingFaceAppSource on each call and passes the given connection settings and
 * data source context straight to its constructor.
 */
package org.gardavan.brackets.app.huggingface;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class HuggingFaceAppSourceFactory implements DataSourceFactory {

	public DataSource createDataSource(
			DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		return new HuggingFaceAppSource(connectionSettings, dataSourceContext);
	}

}
