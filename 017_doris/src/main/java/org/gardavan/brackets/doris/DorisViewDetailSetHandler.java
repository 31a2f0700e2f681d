/*
 * Extracts a view's query body from rows carrying a 'Create View' column: it keeps the text after
 * the first case-sensitive ' AS ' surrounded by whitespace, falling back to the first 'AS'
 * anywhere, and trims it.
 */
package org.gardavan.brackets.doris;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DorisViewDetailSetHandler implements ResultSetHandler<String> {

    public String handle(ResultSet rs) throws SQLException {
        String view = null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        while (rs.next()) {
            String sql = rs.getString("Create View");
            Matcher m = Pattern.compile("\\sAS\\s").matcher(sql);
            // 'CREATE VIEW v AS SELECT 1' gives 'SELECT 1'; the last row wins, and with no rows
            // the result stays null.
            view = (m.find() ? sql.substring(m.end()) : sql.substring(sql.indexOf("AS") + 2)).trim();
        }
        return view;
    }
}
