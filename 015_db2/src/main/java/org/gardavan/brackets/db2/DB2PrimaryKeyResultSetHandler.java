/*
 * Builds a PrimaryKeyEntity from the rows of a DB2 key lookup, one row per key column.
 */
package org.gardavan.brackets.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DB2PrimaryKeyResultSetHandler implements ResultSetHandler<PrimaryKeyEntity> {
    @Override public PrimaryKeyEntity handle(ResultSet rs) throws SQLException {
        PrimaryKeyEntity primaryKey = new PrimaryKeyEntity();
        List<String> columns = new ArrayList<>();
        while (rs.next()) {
            // The name is set again on every row, so the last row's CONSTNAME wins. Columns keep
            // row order, and with no rows the name stays unset and the column list is empty.
            primaryKey.setName(rs.getString("CONSTNAME"));
            columns.add(rs.getString("COLNAME"));
        }
        primaryKey.setColumns(columns);
        return primaryKey;
    }
}
