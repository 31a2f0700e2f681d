/*
 * Thin JDBC helper. prepare binds positional parameters; update and both query methods run the
 * statement and close it before returning; the handler-based query passes the open result set to a
 * ResultSetHandler. The connection is never closed here, so the caller owns it.
 */
package org.gardavan.brackets.rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SqlRunner {

    // Runs a statement with its parameters (null for none) and returns the count of rows it changed
    public int update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    public <T> T query(Connection connection, String sql, ResultSetHandler<T> handler, Object... params)
            throws SQLException {
        // The statement and result set close as soon as the handler returns, so a handler must
        // copy out everything it needs rather than keep the ResultSet.
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        }
    }

    // The rows, read out into a result set that holds no statement open
    public ResultSet query(Connection connection, String sql) throws SQLException {
        return query(connection, sql, resultSet -> {
            CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
            rowSet.populate(resultSet);
            return rowSet;
        });
    }

    /**
     * Parameters bind in order to placeholders 1..n, so params {"a", 5} sets the first ? to "a"
     * and the second to 5; setObject leaves the SQL type mapping to the driver.
     */
    protected PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
        return statement;
    }
}
