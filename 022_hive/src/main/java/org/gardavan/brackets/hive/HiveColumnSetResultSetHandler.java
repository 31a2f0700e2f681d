/*
 * Turns DESCRIBE output into a BracketColumnSetMetadata holding one BracketColumnMetadata per
 * column; the set's own name is left unset.
 */
package org.gardavan.brackets.hive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/** The rows of DESCRIBE (col_name, data_type, comment) up to the partition section, types such as decimal(10,2) split. */
public class HiveColumnSetResultSetHandler implements ResultSetHandler<BracketColumnSetMetadata> {
    @Override
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new ArrayList<>();
        while (rs.next()) {
            String name = StringUtils.trim(rs.getString(1));
            // A blank name or one starting with # ends the loop rather than skipping the row, so
            // nothing after that point is read.
            if (StringUtils.isEmpty(name) || name.startsWith("#")) {
                break;
            }
            BracketColumnMetadata column = new BracketColumnMetadata(name);
            String type = StringUtils.trim(rs.getString(2));
            // "decimal(10,2)" gives original type "decimal", precision 10 and scale 2, and
            // "varchar(20)" gives precision 20 and scale 0. For "string" there are no parentheses,
            // so split returns null and precision and scale stay unset.
            column.setOriginalType(StringUtils.substringBefore(type, "("));
            String[] size = StringUtils.split(StringUtils.substringBetween(type, "(", ")"), ",");
            if (size != null && StringUtils.isNumeric(size[0].trim())) {
                column.setPrecision(Integer.parseInt(size[0].trim()));
                column.setScale(size.length > 1 ? Integer.parseInt(size[1].trim()) : 0);
            }
            // DESCRIBE output gives no nullability, so every column is marked nullable.
            column.setNullable(true);
            columns.add(column);
        }
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }
}
