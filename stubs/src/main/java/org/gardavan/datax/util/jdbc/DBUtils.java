// Stand-in for the maker's datax library: reads rows and table metadata through JDBC.
package org.gardavan.datax.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

public abstract class DBUtils {

    public static PlRowSet getPlData(String name, Connection connection, String sql) throws SQLException {
        return getPlData(name, connection, sql, -1);
    }

    // All rows of the query, or the first limit rows when limit > 0
    public static PlRowSet getPlData(String name, Connection connection, String sql, int limit) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            if (limit > 0) {
                statement.setMaxRows(limit);
            }
            try (ResultSet rs = statement.executeQuery(sql)) {
                ResultSetMetaData metaData = rs.getMetaData();
                GeneralColumnSetMetadata columnSet = new GeneralColumnSetMetadata(name);
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    GeneralColumnMetadata column = new GeneralColumnMetadata();
                    column.setName(metaData.getColumnLabel(i));
                    column.setOriginalType(metaData.getColumnTypeName(i));
                    column.setType(DBTypesTranslator.mapping2DataType(metaData.getColumnType(i),
                            metaData.getPrecision(i), metaData.getScale(i)));
                    column.setPrecision(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                    column.setNullable(metaData.isNullable(i) != ResultSetMetaData.columnNoNulls);
                    columnSet.getColumns().add(column);
                }
                PlRowSet rowSet = new GeneralPlRowSet(name, columnSet);
                while (rs.next()) {
                    Object[] row = new Object[metaData.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rowSet.addRow(row);
                }
                return rowSet;
            }
        }
    }

    // The columns of a table as the driver's metadata describes them
    public static ColumnSetMetadata getTableMetadata(Connection connection, String catalog, String schema, String table)
            throws SQLException {
        GeneralColumnSetMetadata columnSet = new GeneralColumnSetMetadata(table);
        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, null)) {
            while (rs.next()) {
                GeneralColumnMetadata column = new GeneralColumnMetadata();
                column.setName(rs.getString("COLUMN_NAME"));
                column.setOriginalType(rs.getString("TYPE_NAME"));
                column.setType(DBTypesTranslator.mapping2DataType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DECIMAL_DIGITS")));
                column.setPrecision(rs.getInt("COLUMN_SIZE"));
                column.setScale(rs.getInt("DECIMAL_DIGITS"));
                column.setNullable(rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls);
                if (rs.getString("COLUMN_DEF") != null) {
                    column.setDefaultValue(rs.getString("COLUMN_DEF"));
                }
                columnSet.getColumns().add(column);
            }
        }
        return columnSet;
    }

    public static long getSize(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
