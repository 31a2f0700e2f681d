/*
 * Converts rows of the syscat.references query from DB2Dialect.showForeignKey into RestraintEntity
 * objects, one per row in row order, translating single-letter referential rule codes into SQL
 * keywords.
 */
package org.gardavan.brackets.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DB2ForeignKeyResultSetHandler implements ResultSetHandler<List<RestraintEntity>> {
    @Override
    public List<RestraintEntity> handle(ResultSet rs) throws SQLException {
        List<RestraintEntity> result = new ArrayList<>();
        while (rs.next()) {
            RestraintEntity restraint = new RestraintEntity();
            restraint.setName(rs.getString("CONSTNAME"));
            restraint.setTable(rs.getString("TABNAME"));
            // StringUtils.split without a separator splits on whitespace and drops empty pieces,
            // so "A  B" gives [A, B]; a null value gives a null array and Arrays.asList then
            // throws NullPointerException.
            restraint.setColumn(Arrays.asList(StringUtils.split(rs.getString("FK_COLNAMES"))));

            // Only the referenced schema is trimmed, and REFTABSCHEMA must be non-null.
            restraint.setForeignSchema(rs.getString("REFTABSCHEMA").trim());
            restraint.setForeignTable(rs.getString("REFTABNAME"));
            restraint.setOnDelete(getRule(rs.getString("DELETERULE")));
            restraint.setOnUpdate(getRule(rs.getString("UPDATERULE")));
            result.add(restraint);
        }
        return result;
    }

    /**
     * Maps A, C, N, R and D to their keywords, e.g. "C" becomes "CASCADE"; any other code is
     * returned unchanged, and a null code throws NullPointerException from the string switch.
     */
    private String getRule(String rule) {
        switch (rule) {
            case "A":
                rule = "NO ACTION";
                break;
            case "C":
                rule = "CASCADE";
                break;
            case "N":
                rule = "SET NULL";
                break;
            case "R":
                rule = "RESTRICT";
                break;
            case "D":
                rule = "SET DEFAULT";
                break;
        }
        return rule;
    }
}
