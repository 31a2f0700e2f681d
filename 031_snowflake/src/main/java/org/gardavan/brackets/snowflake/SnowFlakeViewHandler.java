package org.gardavan.brackets.snowflake;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SnowFlakeViewHandler implements ResultSetHandler<String> {

    @Override
    public String handle(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<>();
        if (rs.next()) {
            String text = rs.getString("text");
            String view = text.substring(text.indexOf("as") + 2).trim();
            return view;
        }
        return null;
    }
}
