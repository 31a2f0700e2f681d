/*
 * Reads the "definition" column and returns it trimmed. When there are several rows the last one
 * wins, and with no rows the result is null.
 */
package org.gardavan.brackets.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class PostgreSQLViewDetailSetHandler implements ResultSetHandler<String> {
    @Override
    public String handle(ResultSet rs) throws SQLException {
        String view = null;
        while(rs.next()){
            String sql = rs.getString("definition");
            view = sql.trim();
        }
        return view;
    }
}
