/*
 * Reads constraint rows and keeps only those flagged is_primary_key, taking the key name from them
 * (the last such row wins) and their column names in row order. Without such a row, the entity has
 * an empty column list and no name.
 */
package org.gardavan.brackets.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/** The primary key among the rows of SQLServerDialect.getPrimaryKeys (which also lists unique constraints). */
public class SQLServerPrimaryKeysResultSetHandler implements ResultSetHandler<PrimaryKeyEntity> {

    @Override
    public PrimaryKeyEntity handle(ResultSet rs) throws SQLException {
        PrimaryKeyEntity primaryKey = new PrimaryKeyEntity();
        List<String> columns = new ArrayList<>();
        while (rs.next()) {
            if (rs.getBoolean("is_primary_key")) {
                primaryKey.setName(rs.getString("name"));
                columns.add(rs.getString("column_name"));
            }
        }
        primaryKey.setColumns(columns);
        return primaryKey;
    }
}
