/*
 * Turns each row from OracleDialect.showForeignKey into one RestraintEntity, in result order.
 */
package org.gardavan.brackets.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class OracleForeignResultSetHandler implements ResultSetHandler<List<RestraintEntity>> {
    @Override
    public List<RestraintEntity> handle(ResultSet rs) throws SQLException {
        List<RestraintEntity> list = new ArrayList<>();
        while (rs.next()) {
            RestraintEntity restraint = new RestraintEntity();
            restraint.setName(rs.getString("CONSTRAINT_NAME"));
            restraint.setTable(rs.getString("TABLE_NAME"));
            // split breaks the value on whitespace, so a single column name becomes a one-element
            // list. Because the query returns a row per key column, a two-column key produces two
            // entities.
            restraint.setColumn(Arrays.asList(StringUtils.split(rs.getString("COLUMN_NAME"))));
            restraint.setForeignSchema(rs.getString("R_OWNER"));
            restraint.setForeignTable(rs.getString("R_TABLE_NAME"));
            restraint.setForeignColumn(Arrays.asList(StringUtils.split(rs.getString("R_COLUMN_NAME"))));
            restraint.setOnDelete(rs.getString("DELETE_RULE"));
            list.add(restraint);
        }
        return list;
    }
}
