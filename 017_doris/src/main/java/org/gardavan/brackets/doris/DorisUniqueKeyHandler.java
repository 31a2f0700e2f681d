/*
 * Finds a table's key columns by parsing the DDL text found in the second column of each row.
 */
package org.gardavan.brackets.doris;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class DorisUniqueKeyHandler implements ResultSetHandler<PrimaryKeyEntity> {

    // The table's own key in "show create table": Doris's UNIQUE KEY(...), or PRIMARY KEY (...)
    private static final Pattern KEY = Pattern.compile("(UNIQUE|PRIMARY) KEY\\s*\\(([^)]*)\\)");

    public PrimaryKeyEntity handle(ResultSet rs) throws SQLException {
        PrimaryKeyEntity primaryKey = new PrimaryKeyEntity();
        while (rs.next()) {
            // With several rows, a later match replaces an earlier one; if nothing matches, the
            // entity is returned empty.
            Matcher matcher = KEY.matcher(rs.getString(2));
            if (matcher.find()) {
                List<String> columns = new ArrayList<>();
                // The captured list is split on commas, then backticks and spaces are removed, so
                // "`k1`, `k2`" gives k1 and k2. The name is set to the keyword UNIQUE or PRIMARY,
                // not to a constraint name.
                for (String column : matcher.group(2).split(",")) {
                    columns.add(column.replace("`", "").trim());
                }
                primaryKey.setName(matcher.group(1));
                primaryKey.setColumns(columns);
            }
        }
        return primaryKey;
    }
}
