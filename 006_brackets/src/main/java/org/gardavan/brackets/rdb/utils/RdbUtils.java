/*
 * Closes a statement, treating null as nothing to do and discarding any SQLException thrown by
 * close.
 */
package org.gardavan.brackets.rdb.utils;

import java.sql.SQLException;
import java.sql.Statement;

public class RdbUtils {

    public static void close(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
