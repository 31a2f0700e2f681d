/*
 * Implements DataSourceFactory by returning a new ManageableElasticSearchSource for each call,
 * built from the given connection settings and context; nothing is cached or checked here.
 */
package org.gardavan.brackets.elasticsearch;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class ElasticSearchBracketSourceFactory implements DataSourceFactory {

    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        ManageableElasticSearchSource elasticSearchSource = new ManageableElasticSearchSource(
                connectionSettings, dataSourceContext);
        return elasticSearchSource;
    }
}
