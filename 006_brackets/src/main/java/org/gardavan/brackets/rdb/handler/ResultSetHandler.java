/*
 * Callback that converts a JDBC ResultSet into a value of type T.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws SQLException;
}
