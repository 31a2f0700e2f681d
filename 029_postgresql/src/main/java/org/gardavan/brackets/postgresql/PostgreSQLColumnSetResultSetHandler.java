/*
 * Turns a column-listing result set into a BracketColumnSetMetadata, with one
 * BracketColumnMetadata per row carrying size, nullability, original type and default.
 */
package org.gardavan.brackets.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class PostgreSQLColumnSetResultSetHandler
        implements ResultSetHandler<BracketColumnSetMetadata> {
    @Override
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
        while (rs.next()) {
            // The table name is upper-cased with Locale.ROOT and rewritten on every row; an empty
            // result leaves it unset and the column list empty.
            bracketColumnSetMetadata
                    .setName(rs.getString("TABLE_NAME").toUpperCase(Locale.ROOT));
            BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata();
            bracketColumnMetadata.setName(rs.getString("column_name"));
            // Character types use their maximum length as precision with scale 0, so varchar(50)
            // gives 50 and 0. Other types use numeric precision and scale, so numeric(10,2) gives
            // 10 and 2; getInt turns SQL NULL into 0.
            if (rs.getString("character_maximum_length") != null) {
                bracketColumnMetadata
                        .setPrecision(rs.getInt("character_maximum_length"));
                bracketColumnMetadata.setScale(0);
            } else {
                bracketColumnMetadata
                        .setPrecision(rs.getInt("numeric_precision"));
                bracketColumnMetadata.setScale(rs.getInt("numeric_scale"));
            }
            String nullable = rs.getString("is_nullable");
            // Nullable is set only for an exact YES; any other value leaves the field at its
            // default.
            if ("YES".equals(nullable)) {
                bracketColumnMetadata.setNullable(true);
            }
            bracketColumnMetadata.setOriginalType(rs.getString("udt_name"));
            bracketColumnMetadata.setDefaultValue(rs.getString("col_default"));
            columns.add(bracketColumnMetadata);
        }
        bracketColumnSetMetadata.setColumns(columns);
        return bracketColumnSetMetadata;
    }
}
