/*
 * Turns the rows of the SYSIBM.SYSCOLUMNS query from DB2Dialect.getTableSql into one table
 * metadata object holding a column entry per row, in row order.
 */
package org.gardavan.brackets.db2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

/**
 * DB2连接的ColumnSet结果集处理器
 *
 */
public class DB2ColumnSetResultSetHandler implements ResultSetHandler<BracketColumnSetMetadata> {

    @Override
    public BracketColumnSetMetadata handle(ResultSet rs) throws SQLException {
        BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata();
        List<BracketColumnMetadata> columns = new LinkedList<>();
        // The table name is overwritten from every row, so the last row's TBNAME wins; with no
        // rows the name stays unset and the column list is empty.
        while (rs.next()) {
            bracketColumnSetMetadata.setName(rs.getString("TBNAME"));
            BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata();
            bracketColumnMetadata.setName(rs.getString("NAME"));
            bracketColumnMetadata.setPrecision(rs.getInt("LENGTH"));
            bracketColumnMetadata.setScale(rs.getInt("SCALE"));
            String nullable = rs.getString("NULLS");
            // Only an exact "Y" marks the column nullable; any other value leaves the object's
            // default untouched.
            if ("Y".equals(nullable)) {
                bracketColumnMetadata.setNullable(true);
            }

            // COLTYPE must be non-null or this throws NullPointerException; e.g. "TIMESTMP "
            // becomes "timestmp" and is then renamed "timestamp".
            String type = rs.getString("COLTYPE").toLowerCase(Locale.ROOT).trim();
            if ("timestmp".equals(type)) {
                type = "timestamp";
            }
            bracketColumnMetadata.setOriginalType(type);
            bracketColumnMetadata.setDefaultValue(rs.getString("DEFAULT"));
            columns.add(bracketColumnMetadata);
        }
        bracketColumnSetMetadata.setColumns(columns);
        return bracketColumnSetMetadata;
    }

}
