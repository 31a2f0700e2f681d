/*
 * Keeps one BracketSourcePool per data source name and lends sources from it. The first open with
 * a factory creates, sizes and starts the pool, then each open by name borrows a proxy from that
 * pool; close removes the pool and stops it.
 */
package org.gardavan.brackets.pool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.factory.DataSourceFactory;

public class BracketSourcePoolManager implements BracketSourcePoolService {
    protected Map<String, BracketSourcePool>    pools;

    protected int                                               poolMaxActiveSize = 30;
    protected int                                               initSize;

    public BracketSourcePoolManager() {
        // Synchronized map; the look-up-then-create in open also locks on it explicitly.
        pools = Collections.synchronizedMap(new HashMap<String, BracketSourcePool>());
        initSize = 3;
    }

    @Override
    public DataSource open(DataSourceFactory dataSourceFactory,
            DataSourceConnectionSettings settings, DataSourceContext dataSourceContext) {
        BracketSourcePool dataSourcePool = pools.get(settings.getName());
        if (dataSourcePool == null) {
            synchronized (pools) {
                // Checked again under the lock so two threads opening the same new name create and
                // start only one pool.
                dataSourcePool = pools.get(settings.getName());
                if (dataSourcePool == null) {
                    dataSourcePool = new BracketSourcePool(dataSourceFactory,
                            settings, dataSourceContext);
                    dataSourcePool.setMaxActiveSize(poolMaxActiveSize);
                    dataSourcePool.setInitSize(initSize);
                    // start allocates the initial sources first, so if it fails the exception
                    // propagates and no pool is registered.
                    dataSourcePool.start();
                    pools.put(settings.getName(), dataSourcePool);
                }
            }
        }
        return open(settings.getName());
    }

    @Override
    public DataSource open(String dataSourceId) {
        BracketSourcePool dataSourcePool = null;
        synchronized (pools) {
            dataSourcePool = pools.get(dataSourceId);
        }
        if (dataSourcePool != null) {
            try {
                return dataSourcePool.alloc();
            } catch (Exception e) {
                throw new BracketRuntimeException(e);
            }
        }
        // null when no pool exists under that id, e.g. before the first open with a factory or
        // after close.
        return null;
    }

    @Override
    public void close(String dataSourceId) {
        synchronized (pools) {
            BracketSourcePool dataSourcePool = pools.remove(dataSourceId);
            if (dataSourcePool != null) {
                // Borrowed proxies outlive the pool; closing them later reaches release after
                // stop, which closes the source.
                dataSourcePool.stop();
            }
        }
    }
}
