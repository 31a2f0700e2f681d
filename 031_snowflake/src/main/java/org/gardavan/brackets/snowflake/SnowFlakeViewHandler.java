/*
 * Reads only the first row's "text" column and returns the view's query body: everything after the
 * first whole-word "as", trimmed. It returns null when there are no rows.
 */
package org.gardavan.brackets.snowflake;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SnowFlakeViewHandler implements ResultSetHandler<String> {

    @Override
    public String handle(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<>();
        if (rs.next()) {
            String text = rs.getString("text");
            // The \b boundaries stop "as" inside words such as "base" from matching. "CREATE VIEW
            // v AS select 1" gives "select 1", and text without "as" is returned whole, trimmed.
            Matcher m = Pattern.compile("\\bas\\b", Pattern.CASE_INSENSITIVE).matcher(text);
            String view = (m.find() ? text.substring(m.end()) : text).trim();
            return view;
        }
        return null;
    }
}
