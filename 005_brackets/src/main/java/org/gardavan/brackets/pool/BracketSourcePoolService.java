package org.gardavan.brackets.pool;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * pool of mapping datasources; close takes only a name, so a caller releases by the name it opened
 * with, not by the returned DataSource
 */
public interface BracketSourcePoolService {

    /**
     * open mapping datasource
     * 
     * @param dataSourceFactory
     *            datasource factory
     * @param connectSettings
     *            connect settings
     * @param dataSourceContext
     *            the datasource context
     * @return mapping datasource
     */
    DataSource open(DataSourceFactory dataSourceFactory,
            DataSourceConnectionSettings connectSettings,
            DataSourceContext dataSourceContext);

    /**
     * open mapping datasource
     * 
     * @param dataSourceName
     *            the datasource name
     * @return mapping datasource
     */
    DataSource open(String dataSourceName);

    /**
     * close the mapping datasource
     * 
     * @param dataSourceName
     *            the datasource name
     */
    void close(String dataSourceName);
}
