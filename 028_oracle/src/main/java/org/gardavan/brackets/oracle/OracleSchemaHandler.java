package org.gardavan.brackets.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class OracleSchemaHandler implements ResultSetHandler<List<String>> {
    @Override
    public List<String> handle(ResultSet rs) throws SQLException {
        List<String> schemas = new ArrayList<>();
        while (rs.next()) {
            schemas.add(rs.getString("USERNAME"));
        }
        return schemas;
    }
}
