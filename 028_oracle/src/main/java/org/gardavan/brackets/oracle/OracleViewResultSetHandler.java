/*
 * Returns the TEXT column of the last row read, or an empty string when there are no rows.
 */
package org.gardavan.brackets.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class OracleViewResultSetHandler implements ResultSetHandler<String> {
    @Override
    public String handle(ResultSet rs) throws SQLException {
        String  sql = "";
        while (rs.next()) {
              sql = rs.getString("TEXT");
        }
        return sql;
    }
}
