/*
 * Maps each row of SHOW INDEX to an IndexEntity with name, table, columns and type, all read by
 * column position.
 */
package org.gardavan.brackets.hive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/** The rows of SHOW INDEX (idx_name, tab_name, col_names, idx_tab_name, idx_type). */
public class HiveIndexResultSetHandler implements ResultSetHandler<List<IndexEntity>> {
    @Override
    public List<IndexEntity> handle(ResultSet rs) throws SQLException {
        List<IndexEntity> indexes = new ArrayList<>();
        while (rs.next()) {
            IndexEntity index = new IndexEntity();
            index.setName(StringUtils.trim(rs.getString(1)));
            index.setTableName(StringUtils.trim(rs.getString(2)));
            // col_names is a comma-separated list, so "a, b" gives [a, b] after stripAll. The
            // fourth column, the index table name, is not read.
            index.setColumns(Arrays.asList(StringUtils.stripAll(StringUtils.split(rs.getString(3), ","))));
            index.setType(StringUtils.trim(rs.getString(5)));
            indexes.add(index);
        }
        return indexes;
    }
}
