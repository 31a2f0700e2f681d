/*
 * Extracts the view's query body from a statement returned in the first column. The text after the
 * first whitespace-surrounded "AS" is kept and trimmed. If there are several rows, only the last
 * one counts; with none, the result is null.
 */
package org.gardavan.brackets.clickhouse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class ClickHouseViewDetailSetHandler implements ResultSetHandler<String> {

        @Override
        public String handle(ResultSet rs) throws SQLException {
            String view = null;
            List<Map<String,String>> viewList=new ArrayList<>();
            while(rs.next()){
                String sql = rs.getString(1);
                Matcher m = Pattern.compile("\\sAS\\s").matcher(sql);
                // For "CREATE VIEW db.v AS SELECT 1" this yields "SELECT 1". Without a spaced AS,
                // it falls back to the text after the first literal "AS".
                view = (m.find() ? sql.substring(m.end()) : sql.substring(sql.indexOf("AS")+2)).trim();
            }
            return view;
        }
}
