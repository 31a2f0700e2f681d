/*
 * Wraps one DataSource and tracks its use: each getDataSource call counts a handout and stamps the
 * allocation time, while onRelease stamps only the release time, so the count only grows.
 */
package org.gardavan.brackets.pool;

import java.util.concurrent.atomic.AtomicLong;

import org.gardavan.brackets.ds.DataSource;

public class DataSourceHolder {

    protected AtomicLong usedCount;

    protected DataSource dataSource;

    /**
     * Epoch milliseconds from System.currentTimeMillis; zero until the first getDataSource call.
     */
    protected long lastAllocatedTime;

    protected long lastReleasedTime;

    public DataSourceHolder(DataSource dataSource) {
        this.usedCount = new AtomicLong();
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        usedCount.incrementAndGet();
        lastAllocatedTime = System.currentTimeMillis();
        return dataSource;
    }

    public void onRelease() {
        lastReleasedTime = System.currentTimeMillis();
    }

    public long getLastAllocatedTime() {
        return lastAllocatedTime;
    }

    public long getLastReleasedTime() {
        return lastReleasedTime;
    }
}
