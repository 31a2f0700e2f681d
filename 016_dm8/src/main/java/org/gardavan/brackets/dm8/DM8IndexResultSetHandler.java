/*
 * Turns each row of an index-metadata result set into an IndexEntity, in row order, and returns an
 * empty list when there are no rows.
 */
package org.gardavan.brackets.dm8;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DM8IndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {
    @Override
    public List<IndexEntity> handle(ResultSet rs) throws SQLException {
        List<IndexEntity> list = new ArrayList<>();
        while (rs.next()) {
            IndexEntity index = new IndexEntity();
            index.setTableName(rs.getString("TABLE_NAME"));
            // Raw INDEX_TYPE is set first so that rows not matched below keep it.
            index.setType(rs.getString("INDEX_TYPE"));
            index.setName(rs.getString("INDEX_NAME"));

            String unique = rs.getString("UNIQUENESS");
            // Only NORMAL unique indexes get the type "UNIQUE"; for example, a UNIQUE BITMAP index
            // keeps "BITMAP".
            if (unique.equals("UNIQUE") && "NORMAL".equals(rs.getString("INDEX_TYPE"))) {
                index.setType(unique);
            }
            list.add(index);
        }
        return list;
    }
}
