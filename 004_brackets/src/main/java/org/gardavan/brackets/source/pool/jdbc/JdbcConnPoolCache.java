/*
 * Process-wide cache that shares one DataSourceProxy per distinct DataSourceCache key and records
 * which caller ids use each key. getConnection looks up the pool, or creates it through
 * addConnectionCache, registers the id and borrows a connection. close removes an id and destroys
 * the pool once no remaining id maps to an equal key. When addConnectionCache creates a pool, it
 * adds the id entry at the same time.
 */
package org.gardavan.brackets.source.pool.jdbc;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.datax.exception.DataConnectionException;

public class JdbcConnPoolCache {

    private JdbcConnPoolCache() {

    }

    /**
     * One pool per distinct set of connection settings. ConcurrentHashMap lets getConnection read
     * it without taking the class lock.
     */
    private static Map<DataSourceCache, DataSourceProxy> cacheConnectionMap = new ConcurrentHashMap<>();

    /**
     * Maps each caller id to the settings it uses; several ids may map to equal keys.
     */
    private static Map<String, DataSourceCache> dataSourceCaches = new ConcurrentHashMap<>();

    /**
     * The method is synchronized on the class and checks the map again inside the lock, so two
     * threads that miss the same key do not both build a pool.
     */
    public static synchronized DataSourceProxy addConnectionCache(String id,
                                                                  DataSourceCache dataSourceCache,
                                                                  DataSourceProvider dataSourceProvider)
            throws DataConnectionException {
        DataSourceProxy dataSourceProxy = cacheConnectionMap.get(dataSourceCache);
        if (dataSourceProxy == null) {
            // If the provider throws, nothing is stored and the exception reaches the caller.
            dataSourceProxy = dataSourceProvider.getDataSourceProxy();
            cacheConnectionMap.put(dataSourceCache, dataSourceProxy);
            dataSourceCaches.put(id, dataSourceCache);
        }
        return dataSourceProxy;
    }


    public static Connection getConnection(String id, DataSourceCache dataSourceCache, DataSourceProvider dataSourceProvider)
            throws DataConnectionException {
        DataSourceProxy dataSourceProxy = cacheConnectionMap.get(dataSourceCache);
        // This first lookup takes no lock; only a miss goes through the locked addConnectionCache.
        if (dataSourceProxy == null)
            dataSourceProxy = addConnectionCache(id, dataSourceCache, dataSourceProvider);
        try {
            if (dataSourceProxy == null) {
                return null;
            }
            // Registers this id against a pool that another id created. Closing either id then
            // keeps the pool alive while the other id still maps to it.
            if (!dataSourceCaches.containsKey(id)) {
                dataSourceCaches.put(id, dataSourceCache);
            }
            return dataSourceProxy.getDataSource().getConnection();
        } catch (Exception e) {
            // Any failure, including borrowing the connection, closes this id before the exception
            // is rethrown wrapped in DataConnectionException. The pool is destroyed as well if no
            // other id shares it.
            close(id);
            throw new DataConnectionException(e);
        }
    }

    public static synchronized void close(String id) {
        // An id that is not registered is ignored.
        DataSourceCache dataSourceCache = dataSourceCaches.remove(id);
        if (dataSourceCache != null) {
            // the pool is shared, destroy it only when no other id uses it
            if (!dataSourceCaches.containsValue(dataSourceCache)) {
                DataSourceProxy dataSourceProxy = cacheConnectionMap.remove(dataSourceCache);
                if (dataSourceProxy != null) {
                    dataSourceProxy.destroy();
                }
            }
        }

    }

}
