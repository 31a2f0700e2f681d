/*
 * Builds one BracketColumnSetMetadata from column rows. Every row adds a column, in row order,
 * with its type, size, nullability and default, and also sets the table name, so the last row's
 * table_name wins. No rows give an empty column list and no name.
 */
package org.gardavan.brackets.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/** The rows of SQLServerDialect.getTableSql: a column each (sys.columns with its type and default). */
public class SQLServerColumnSetResultSetHandler implements ResultSetHandler<BracketColumnSetMetadata> {

    @Override
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new ArrayList<>();
        while (rs.next()) {
            columnSetMetadata.setName(rs.getString("table_name"));
            BracketColumnMetadata column = new BracketColumnMetadata(rs.getString("column_name"));
            String type = rs.getString("type_name");
            column.setOriginalType(type);
            // Covers char, varchar, nchar, nvarchar, binary and varbinary. For the n-types,
            // max_length counts two bytes per character, so nvarchar(50) reports 100 and gets
            // precision 50. A length of -1 (a max type) is kept, because only positive lengths are
            // halved.
            if (type.endsWith("char") || type.endsWith("binary")) {
                int length = rs.getInt("max_length");
                column.setPrecision(type.startsWith("n") && length > 0 ? length / 2 : length);
            } else if ("decimal".equals(type) || "numeric".equals(type)) {
                column.setPrecision(rs.getInt("precision"));
                column.setScale(rs.getInt("scale"));
            }
            column.setNullable(rs.getBoolean("is_nullable"));
            // Parentheses are stripped from both ends, so a stored default "((0))" becomes "0"; a
            // null default stays null.
            column.setDefaultValue(StringUtils.strip(rs.getString("default_value"), "()"));
            columns.add(column);
        }
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }
}
