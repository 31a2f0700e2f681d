/*
 * Wraps a DataSource with a destroy hook that subclasses implement. JdbcConnPoolCache calls
 * getDataSource to borrow connections and calls destroy when the last id using the pool is closed.
 */
package org.gardavan.brackets.source.pool.jdbc;

import javax.sql.DataSource;

public abstract class DataSourceProxy {

    protected DataSource dataSource;

    public DataSourceProxy(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSourceProxy() {
    }

    public abstract void destroy();

    public DataSource getDataSource() {
        return dataSource;
    }
}
