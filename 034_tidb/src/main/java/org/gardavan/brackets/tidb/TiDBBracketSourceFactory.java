/*
 * Creates a ManageableTiDBSource from the given connection settings and context, so every data
 * source this factory returns offers the managed table, view, index and key operations.
 */
package org.gardavan.brackets.tidb;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

/**
 * TiDB数据源创建工场
 */
public class TiDBBracketSourceFactory implements DataSourceFactory {
    @Override
    public DataSource createDataSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        ManageableTiDBSource tiDBSource = new ManageableTiDBSource(
                connectionSettings, dataSourceContext);
        return tiDBSource;
    }
}
