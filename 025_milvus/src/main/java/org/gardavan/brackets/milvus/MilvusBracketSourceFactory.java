/*
 * Builds a ManageableMilvusSource from the given settings and context; each call returns a new
 * instance that has not been opened, so the caller must call open before any Milvus request.
 */
package org.gardavan.brackets.milvus;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * @ClassName MilvusBracketSourceFactory
 * @Description milvus工厂类
 */
public class MilvusBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        ManageableMilvusSource manageableMilvusSource =
                new ManageableMilvusSource(connectionSettings,
                        dataSourceContext);
        return manageableMilvusSource;
    }
}
