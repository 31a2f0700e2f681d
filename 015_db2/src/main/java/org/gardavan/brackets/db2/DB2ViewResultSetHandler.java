/*
 * Extracts a view's query text from a result set whose first column holds the full view
 * definition.
 */
package org.gardavan.brackets.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DB2ViewResultSetHandler implements ResultSetHandler<String> {
    @Override public String handle(ResultSet rs) throws SQLException {
        String sql = "";
        // Every row is processed, but only the last row's text is returned; with no rows the
        // result is "".
        while (rs.next()) {
            sql = rs.getString(1);
            // keep only the query that follows the first "as" of the view definition
            Matcher m = Pattern.compile("\\bas\\b", Pattern.CASE_INSENSITIVE).matcher(sql);
            if (m.find()) {
                sql = sql.substring(m.end()).trim();
            }
        }
        return sql;
    }
}
