/*
 * Collects the COLUMN_NAME of each row into a list; the order of the index columns is whatever
 * order the query returns.
 */
package org.gardavan.brackets.dm8;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DM8IndexColumnsHandler implements ResultSetHandler<List<String>> {
    @Override
    public List<String> handle(ResultSet rs) throws SQLException {
        List<String> columns = new ArrayList<>();
        while (rs.next()) {
            columns.add(rs.getString("COLUMN_NAME"));
        }
        return columns;
    }
}
