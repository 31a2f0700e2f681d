package org.gardavan.brackets.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.rdb.handler.ViewSetResultSetHandler;

public class OracleViewSetResultSetHandler extends ViewSetResultSetHandler {
    // The columns lower-cased as the other dialects give them, the view's name also under table_name
    @Override
    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> views = super.handle(rs);
        for (Map<String, String> view : views) {
            view.put("table_name", view.get("view_name"));
        }
        return views;
    }
}
