/*
 * Creates the Neo4j data source for the framework; it always returns the ManageableNeo4jSource
 * subclass, so callers also get table metadata and neighbourhood graph queries.
 */
package org.gardavan.brackets.graph.neo4j;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class Neo4JSourceFactory implements DataSourceFactory
{
    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings,
                                       DataSourceContext dataSourceContext)
    {
        return new ManageableNeo4jSource(connectionSettings, dataSourceContext);
    }
}
