/*
 * Turns a result set with one row per column into one BracketColumnSetMetadata. Each row gives a
 * column's name, type, numeric precision, numeric scale and default expression. A Nullable(...)
 * wrapper is removed from the type text and recorded as the nullable flag instead. On an empty
 * result set the table name is never set and the column list is empty.
 */
package org.gardavan.brackets.clickhouse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class ClickHouseColumnSetResultSetHandler implements ResultSetHandler<BracketColumnSetMetadata>{
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata bracketColumnSetMetadata=new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new LinkedList<>();
        // The table name is overwritten on every row, so the last row's "table" value wins; this
        // assumes all rows describe one table.
        while (rs.next()){
            bracketColumnSetMetadata.setName(rs.getString("table"));
            BracketColumnMetadata bracketColumnMetadata=new BracketColumnMetadata();
            bracketColumnMetadata.setName(rs.getString("name"));
            String type = rs.getString("type");
            if(type.contains("Nullable(")){
                int start=type.indexOf("Nullable(");
                int end=start+"Nullable(".length();
                // Scans forward from just after "Nullable(" to the matching close parenthesis, so
                // nested types stay whole. The type text must have balanced parentheses. After the
                // loop, end is one past the matching ')'.
                for(int depth=1;depth>0;end++){
                    char c=type.charAt(end);
                    if(c=='('){
                        depth++;
                    }else if(c==')'){
                        depth--;
                    }
                }
                // Only the first wrapper is removed. For "Nullable(Decimal(10, 2))": start=0, the
                // scan begins at index 9, the matching ')' is at 23 and end=24, so the result is
                // ""+"Decimal(10, 2)"+"" = "Decimal(10, 2)".
                type=type.substring(0,start)+type.substring(start+"Nullable(".length(),end-1)+type.substring(end);
                bracketColumnMetadata.setNullable(true);
            }else {
                bracketColumnMetadata.setNullable(false);
            }
            bracketColumnMetadata.setOriginalType(type);
            bracketColumnMetadata.setPrecision(rs.getInt("numeric_precision"));
            bracketColumnMetadata.setScale(rs.getInt("numeric_scale"));
            bracketColumnMetadata.setDefaultValue(rs.getString("default_expression"));
            columns.add(bracketColumnMetadata);
        }
        bracketColumnSetMetadata.setColumns(columns);
        return bracketColumnSetMetadata;
    }
}
