/*
 * Builds a new BaiduPanSource from the given connection settings and context on each call, so all
 * open or closed state lives in the returned source and none in the factory.
 */
package org.gardavan.brackets.ufl.bdpan;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class BaiduPanSourceFactory implements DataSourceFactory {

    public BaiduPanSourceFactory() {
        super();
    }

    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        return new BaiduPanSource(connectionSettings, dataSourceContext);
    }
}
