/*
 * Turns the rows of showForeignKey's query into RestraintEntity objects in result order, reading
 * the column labels that query defines. The numeric referential-action codes are turned into SQL
 * keywords through getRule.
 */
package org.gardavan.brackets.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SQLServerForeignKeysResultSetHandler implements ResultSetHandler<List<RestraintEntity>> {

    @Override
    public List<RestraintEntity> handle(ResultSet rs) throws SQLException {
        List<RestraintEntity> result = new ArrayList<>();
        // Each row becomes its own entity. A composite key comes back as one row per column pair,
        // so it yields several entities that share the same name.
        while (rs.next()) {
            new HashMap<>();
            RestraintEntity restraint = new RestraintEntity();
            restraint.setName(rs.getString("name"));
            restraint.setTable(rs.getString("table_name"));
            // StringUtils.split breaks on whitespace, so a single column name gives a one-element
            // list.
            restraint.setColumn(Arrays.asList(StringUtils.split(rs.getString("parent_column"))));
            restraint.setForeignSchema(rs.getString("referenced_schema"));
            restraint.setForeignTable(rs.getString("referenced_table"));
            restraint.setForeignColumn(Arrays.asList(StringUtils.split(rs.getString("referenced_column"))));
            restraint.setOnDelete(getRule(rs.getString("delete_referential_action")));
            restraint.setOnUpdate(getRule(rs.getString("update_referential_action")));
            result.add(restraint);
        }
        return result;
    }

    /**
     * Maps codes 0 to 3 to NO ACTION, CASCADE, SET NULL and SET DEFAULT and returns any other
     * string unchanged. rule must not be null, because switching on a null String throws
     * NullPointerException.
     */
    private String getRule(String rule) {
        switch (rule) {
            case "0": rule = "NO ACTION";
                break;
            case "1": rule = "CASCADE";
                break;
            case "2": rule = "SET NULL";
                break;
            case "3": rule = "SET DEFAULT";
                break;
            default: break;
        }
        return rule;
    }

}
