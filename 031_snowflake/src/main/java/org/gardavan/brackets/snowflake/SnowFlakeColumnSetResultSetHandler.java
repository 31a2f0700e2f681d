/*
 * Turns the rows of a Snowflake DESC TABLE result into a BracketColumnSetMetadata. It keeps one
 * column entry per row, in result order, and reads name, nullability, type and default by column
 * label.
 */
package org.gardavan.brackets.snowflake;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class SnowFlakeColumnSetResultSetHandler implements ResultSetHandler<BracketColumnSetMetadata> {
    @Override
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new LinkedList<>();
        while (rs.next()) {
            BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata();
            //列名
            bracketColumnMetadata.setName(rs.getString("name"));
            //是否可空
            String nullable = rs.getString("null?");
            // Only the exact value "Y" marks a column nullable; for any other value setNullable is
            // not called.
            if ("Y".equals(nullable)) {
                bracketColumnMetadata.setNullable(true);
            }
            //类型
            String type = rs.getString("type");
            // Strips size or precision, so VARCHAR(16777216) becomes VARCHAR and NUMBER(38,0)
            // becomes NUMBER. A type with no parenthesis is kept whole.
            if (type.indexOf("(") > 0) {
                type = type.substring(0, type.indexOf("("));
            }
            bracketColumnMetadata.setOriginalType(type);
            // The default is stored as the raw text the result reports; buildColumn later decides
            // how to quote it.
            bracketColumnMetadata.setDefaultValue(rs.getString("default"));
            columns.add(bracketColumnMetadata);
        }
        bracketColumnSetMetadata.setColumns(columns);
        return bracketColumnSetMetadata;
    }
}
