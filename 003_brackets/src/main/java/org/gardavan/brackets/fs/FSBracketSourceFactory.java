/*
 * Creates a new FileSystemSource on every call from the given settings and context. It holds no
 * state of its own, so one instance can serve many calls.
 */
package org.gardavan.brackets.fs;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.factory.DataSourceFactory;

public class FSBracketSourceFactory implements DataSourceFactory {

    @Override
    public DataSource createDataSource(DataSourceConnectionSettings connectionSettings,
                                       DataSourceContext dataSourceContext) {
        return new FileSystemSource(connectionSettings, dataSourceContext);
    }
}
