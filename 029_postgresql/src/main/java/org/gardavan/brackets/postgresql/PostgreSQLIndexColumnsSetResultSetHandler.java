/*
 * Returns the pg_get_indexdef column of a result set. When there are several rows the last one
 * wins, and no rows yields an empty string.
 */
package org.gardavan.brackets.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class PostgreSQLIndexColumnsSetResultSetHandler implements ResultSetHandler<String> {
    @Override
    public String handle(ResultSet rs) throws SQLException {
        String column = "";
        while (rs.next()) {
            column = rs.getString("pg_get_indexdef");
        }
        return column;
    }
}
