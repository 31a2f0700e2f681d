/*
 * Pools DataSource instances for one set of connection settings, lending cglib proxies whose close
 * returns the source here. alloc reuses an idle source or creates and opens a new one, up to
 * maxActiveSize borrowed at once; release moves it back to idle, or to a pre-idle queue that a
 * background CheckThread tests first. The same thread closes idle sources past maxIdleTime or
 * failing availableTest. Pool methods lock the pool itself; moves among the queues and proxy map
 * are guarded by idleLock.
 */
package org.gardavan.brackets.pool;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.factory.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BracketSourcePool {

    protected static final Logger                                 logger = LoggerFactory.getLogger(BracketSourcePool.class);

    /**
     * Volatile because CheckThread reads it outside the pool lock; start sets it, and stop or an
     * interrupt of the check thread clears it.
     */
    protected volatile boolean                                    running;

    protected DataSourceFactory                              dataSourceFactory;

    /**
     * Raw sources currently lent out; a plain LinkedList, touched only inside the synchronized
     * alloc, release and stop.
     */
    protected List<DataSource>                       busyDataSources;

    protected ConcurrentLinkedQueue<DataSource>      idleDataSources;

    /**
     * Released sources waiting for CheckThread to run availableTest before they return to
     * idleDataSources.
     */
    protected ConcurrentLinkedQueue<DataSource>      preIdleDataSources;

    /**
     * Keyed by the raw source; the holder keeps the proxy lent for it, returned again on each
     * later borrow, and its last release time.
     */
    protected Map<DataSource, DataSourceHolder> dataSourceProxyMap;

    /**
     * Number of sources currently borrowed, not the number open; idle sources are not counted.
     */
    protected AtomicInteger                                       currentActiveSize;

    /**
     * 最大允许的激活数据源
     */
    protected int                                                 maxActiveSize;

    /**
     * 检测间隔
     */
    protected int                                                 checkInterval;

    /**
     * 获取数据源最大等待时间
     */
    protected int                                                 maxWaitTime;

    /**
     * 分配数据源的时候是否进行有效的测试
     */
    protected boolean                                             testOnBorrow;

    /**
     * 数据源释放的时候是否测试有效性
     */
    protected boolean                                             testOnRelease;

    /**
     * 空闲数据源的最大时间
     */
    protected int                                                 maxIdleTime;

    /**
     * init数据源的个数
     */
    protected int                                                 initSize;

    protected DataSourceConnectionSettings settings;
    protected DataSourceContext            dataSourceContext;

    protected CheckThread checkThread;

    /**
     * Guards compound moves among the idle queues and the proxy map between pool methods and
     * CheckThread.
     */
    protected Object idleLock = new Object();

    /**
     * Defaults: at most 30 borrowed, a check every 15000 ms, alloc waits up to 5000 ms, testing on
     * release only, idle sources closed after 300000 ms, three created at start.
     */
    public BracketSourcePool(DataSourceFactory baseBracketSourceFactory,
            DataSourceConnectionSettings settings, DataSourceContext dataSourceContext) {
        this.running = false;
        this.busyDataSources = new LinkedList<DataSource>();
        this.idleDataSources = new ConcurrentLinkedQueue<DataSource>();
        this.preIdleDataSources = new ConcurrentLinkedQueue<DataSource>();
        this.dataSourceProxyMap = new ConcurrentHashMap<DataSource, DataSourceHolder>();
        this.currentActiveSize = new AtomicInteger();
        this.maxActiveSize = 30;
        this.checkInterval = 15000;
        this.maxWaitTime = 5000;
        this.testOnBorrow = false;
        this.testOnRelease = true;
        this.maxIdleTime = 300000;
        this.initSize = 3;
        Validate.notNull(settings);
        Validate.notNull(dataSourceContext, "dataSourceContext is null!");
        this.dataSourceFactory = baseBracketSourceFactory;
        this.settings = settings;
        this.dataSourceContext = dataSourceContext;
    }

    public synchronized void start() {
        idleDataSources.clear();
        Validate.isTrue(initSize <= maxActiveSize);
        if (running){
            return;
        }
        running = true;
        // Borrows initSize sources so each is created and opened now, then returns them all
        // through close to fill the idle queue.
        DataSource[] dataSources = new DataSource[initSize];
        int i = 0;
        for (; i < initSize; i++) {
            try {
                dataSources[i] = alloc();
            } catch (Exception e) {
                // stop runs first so running is false, then the sources created so far are closed
                // and the failure is rethrown wrapped.
                stop();
                for (int j = 0; j < i; j++) {
                    closeQuietly(dataSources[j]);
                }
                throw new BracketRuntimeException(e);
            }
        }
        for (i = 0; i < initSize; i++) {
            try {
                // Closing the proxy calls release; on a first start checkThread is still null
                // here, so each source goes straight into idleDataSources.
                dataSources[i].close();
            } catch (Exception e) {
                stop();
                for (int j = 0; j < initSize; j++) {
                    closeQuietly(dataSources[j]);
                }
                throw new BracketRuntimeException(e);
            }
        }
        checkThread = new CheckThread("DataSourceCheckThread-"
                + settings.getName());
        checkThread.start();
    }

    public synchronized void stop() {
        if (!running){
            return;
        }
        running = false;
        if (checkThread != null && checkThread.isAlive()) {
            checkThread.interrupt();
        }
        synchronized (idleLock) {
            // Untested pre-idle sources are merged in so they are closed too; borrowed sources are
            // only forgotten here and are closed when their holders call close, which reaches
            // release with running false.
            idleDataSources.addAll(preIdleDataSources);
            for (DataSource dataSource : idleDataSources) {
                closeQuietly(dataSource);
            }
            idleDataSources.clear();
            preIdleDataSources.clear();
            busyDataSources.clear();
            dataSourceProxyMap.clear();
            currentActiveSize = new AtomicInteger();
        }
        // Wakes any alloc waiting for capacity, which then sees running false and throws.
        notifyAll();
    }

    public synchronized DataSource alloc()
            throws InterruptedException, DataSourcePoolException, IOException {
        if (!running) {
            throw new DataSourcePoolException(String.format("数据源池已经关闭!"));
        }
        // At the cap, waits once for up to maxWaitTime or a notifyAll from release or stop, then
        // fails if the pool closed or is still full; e.g. with 30 borrowed and 5000 ms, the caller
        // waits about 5 s.
        if (currentActiveSize.get() == maxActiveSize) {
            wait(maxWaitTime);
            if (!running) {
                throw new DataSourcePoolException(String.format("数据源池已经关闭!"));
            } else {
                if (currentActiveSize.get() == maxActiveSize) {
                    throw new DataSourcePoolException(String.format(
                            "超时'%sms',无法获取新的连接", maxWaitTime));
                }
            }
        }
        DataSource dataSource = null;
        DataSource dataSourceProxy = null;
        // With nothing idle a fresh source is created from the factory, opened and wrapped; its
        // proxy is stored so later borrows return the same proxy.
        if (idleDataSources.isEmpty()) {
            dataSource = dataSourceFactory.createDataSource(settings, dataSourceContext);
            dataSource.open();
            dataSourceProxy = (DataSource) new BracketSourceDelegate(
                    dataSource, this, settings, dataSourceContext).newProxy();
            dataSourceProxyMap.put(dataSource,
                    new DataSourceHolder(dataSourceProxy));
        } else {
            synchronized (idleLock) {
                if (testOnBorrow) {
                    // Tests idle sources one by one, closing and forgetting each that fails, until
                    // one passes; if all fail the queue ends empty and alloc throws.
                    while (!idleDataSources.isEmpty()) {
                        dataSource = idleDataSources.remove();
                        try {
                            dataSource.availableTest();
                            DataSourceHolder dataSourceHolder = dataSourceProxyMap
                                    .get(dataSource);
                            dataSourceProxy = dataSourceHolder.getDataSource();
                            break;
                        } catch (Exception e) {
                            dataSourceProxyMap.remove(dataSource);
                            closeQuietly(dataSource);
                            dataSource = null;
                            continue;
                        }
                    }
                    if (dataSource == null) {
                        throw new DataSourcePoolException(
                                String.format(
                                        "TestOnBorrow,数据源 '%s'无法获取连接 ...",
                                        settings.getName()));
                    }
                } else {
                    // poll can still come back empty, as CheckThread may have taken the last idle
                    // source after the isEmpty check above.
                    dataSource = idleDataSources.poll();
                    if (dataSource == null) {
                        throw new DataSourcePoolException(
                                String.format(
                                        "No testOnBorrow,数据源 '%s'无法获取连接 ...",
                                        settings.getName()));
                    }
                    DataSourceHolder dataSourceHolder = dataSourceProxyMap
                            .get(dataSource);
                    dataSourceProxy = dataSourceHolder.getDataSource();
                }
            }
        }
        // Counted and recorded as busy only once a source is in hand, so a failed create or test
        // leaves the count unchanged.
        currentActiveSize.incrementAndGet();
        busyDataSources.add(dataSource);
        return dataSourceProxy;
    }

    public synchronized void release(DataSource dataSource) {
        if (running) {
            // A source not in the busy list, such as one closed twice, is ignored, so a double
            // close cannot put it into idle twice or lower the count twice.
            if (!busyDataSources.contains(dataSource)) {
                return;
            }
            synchronized (idleLock) {
                DataSourceHolder dataSourceHolder = dataSourceProxyMap
                        .get(dataSource);
                if (dataSourceHolder != null) {
                    dataSourceHolder.onRelease();
                }
                // With testOnRelease the source waits in the pre-idle queue and the check thread
                // is woken to test it now rather than at its next interval.
                if (testOnRelease && checkThread != null) {
                    preIdleDataSources.add(dataSource);
                    synchronized (checkThread) {
                        checkThread.notify();
                    }
                } else {
                    idleDataSources.add(dataSource);
                }
            }
            currentActiveSize.decrementAndGet();
            busyDataSources.remove(dataSource);

            // Wakes callers blocked in alloc on a full pool.
            notifyAll();
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("DataSource '{}' has been closed...",
                        settings.getName());
            }
            // After stop the returned source is closed rather than pooled.
            closeQuietly(dataSource);
        }
    }

    private void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Close data source error", e);
            }
        }
    }

    /**
     * Background thread that validates released sources and prunes idle ones while running stays
     * true.
     */
    class CheckThread extends Thread {
        protected long lastCheckTime;

        public CheckThread(String name) {
            super(name);
            this.lastCheckTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    synchronized (this) {
                        // Returns after checkInterval, or earlier when release notifies this
                        // thread object.
                        wait(checkInterval);
                    }
                    // Drains the pre-idle queue: sources that pass availableTest become idle, the
                    // rest are closed and dropped from the proxy map.
                    while (running) {
                        DataSource dataSource = preIdleDataSources.poll();
                        if (dataSource == null) {
                            break;
                        }
                        try {
                            dataSource.availableTest();
                            idleDataSources.add(dataSource);
                        } catch (Exception e) {
                            closeQuietly(dataSource);
                            dataSourceProxyMap.remove(dataSource);
                        }
                    }
                    // lastCheckTime is reset after every pass, so the idle sweep runs only after a
                    // full interval; e.g. with 15000 ms, a release waking the thread after 2000 ms
                    // skips the sweep and restarts the clock.
                    if (System.currentTimeMillis() - lastCheckTime >= checkInterval) {
                        checkIdleSources();
                    }
                } catch (InterruptedException e) {
                    // An interrupt, as sent by stop, ends the loop.
                    running = false;
                } finally {
                    lastCheckTime = System.currentTimeMillis();
                }
            }
        }

        private void checkIdleSources() {
            // Iterates a snapshot array, since checkIdleSource removes and re-adds entries in the
            // live queue.
            for (DataSource dataSource : idleDataSources.toArray(new DataSource[idleDataSources.size()])) {
                if (running) {
                    checkIdleSource(dataSource);
                }
            }
        }

        private void checkIdleSource(DataSource dataSource) {
            boolean removed = false;
            synchronized (idleLock) {
                DataSourceHolder dataSourceHolder = dataSourceProxyMap
                        .get(dataSource);
                // Taking the source out of idle under the lock keeps alloc from lending it while
                // it is tested; if it is already gone, alloc got it first and it is skipped.
                if (dataSourceHolder == null || !idleDataSources.remove(dataSource)) {
                    return;
                }
                // Idle longer than maxIdleTime since its last release, e.g. more than 300000 ms by
                // default, means the source is closed and dropped.
                if (System.currentTimeMillis()
                        - dataSourceHolder.getLastReleasedTime() > maxIdleTime) {
                    logger.warn(
                            "DataSource  '{}-{}' reaches maxIdleTime '{}'",
                            settings.getName(), dataSource.toString(),
                            maxIdleTime);
                    removeIdleSource(dataSource);
                    removed = true;
                }
            }
            try {
                if (!removed) {
                    // The test runs outside idleLock so a slow test does not hold up release or
                    // alloc on that lock; a passing source is put back.
                    dataSource.availableTest();
                    synchronized (idleLock) {
                        idleDataSources.add(dataSource);
                    }
                }
            } catch (IOException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Test DataSource '{}-{}'  available error",
                            settings.getName(), dataSource.toString(), e);
                }
                synchronized (idleLock) {
                    removeIdleSource(dataSource);
                }
            }
        }

        private void removeIdleSource(DataSource dataSource) {
            try {
                // Closes the source, then drops it from the idle queue and the proxy map so it is
                // not lent again.
                closeQuietly(dataSource);
            } finally {
                idleDataSources.remove(dataSource);
                dataSourceProxyMap.remove(dataSource);
            }
        }
    }

    public void setMaxActiveSize(int maxActiveSize) {
        this.maxActiveSize = maxActiveSize;
    }

    public void setCheckInterval(int checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setMaxWaitTime(int maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public void setTestOnRelease(boolean testOnRelease) {
        this.testOnRelease = testOnRelease;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public void setInitSize(int initSize) {
        this.initSize = initSize;
    }

}
