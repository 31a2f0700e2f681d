/*
 * Callback that runs work on a JDBC Statement, returning a T.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementHandler<T> {
	T handle(Statement statement) throws SQLException;
}
