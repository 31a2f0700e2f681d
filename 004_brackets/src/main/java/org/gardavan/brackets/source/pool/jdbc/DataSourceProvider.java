/*
 * Factory that JdbcConnPoolCache calls to build a new DataSourceProxy when no pool exists yet for
 * a key.
 */
package org.gardavan.brackets.source.pool.jdbc;

import org.gardavan.datax.exception.DataConnectionException;

public interface DataSourceProvider {

    DataSourceProxy getDataSourceProxy() throws DataConnectionException;
}
