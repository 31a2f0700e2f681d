/*
 * Creates a JDBC Statement from the Connection that the caller supplies.
 */
package org.gardavan.brackets.rdb.handler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public interface StatementProducer {
	Statement produce(Connection conn) throws SQLException;
}
