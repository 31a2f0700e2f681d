/*
 * Converts rows of the sysibm.sysindexes query from DB2Dialect.showIndex into IndexEntity objects,
 * one per row, in row order.
 */
package org.gardavan.brackets.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DB2IndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {
    @Override
    public List<IndexEntity> handle(ResultSet rs) throws SQLException {
        List<IndexEntity> list = new ArrayList<>();
        while (rs.next()) {
            IndexEntity index = new IndexEntity();
            // Splits on '+' and drops empty pieces, so "+ID+NAME" gives [ID, NAME].
            String[] columns = StringUtils.split(rs.getString("COLNAMES"), "+");
            index.setColumns(Arrays.asList(columns));
            index.setTableName(rs.getString("TBNAME"));

            String unique = rs.getString("UNIQUERULE");
            // UNIQUERULE "U" or "P" marks the index UNIQUE; every other value, null included,
            // gives ORDINARY.
            if ("U".equals(unique) || "P".equals(unique)) {
                index.setType("UNIQUE");
            } else {
                index.setType("ORDINARY");
            }

            index.setName(rs.getString("NAME"));
            list.add(index);
        }
        return list;
    }
}
