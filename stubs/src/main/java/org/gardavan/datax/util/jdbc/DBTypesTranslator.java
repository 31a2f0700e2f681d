// Stand-in for the maker's datax library: maps JDBC types to data types.
package org.gardavan.datax.util.jdbc;

import java.sql.Types;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;

public abstract class DBTypesTranslator {

    public static DataType mapping2DataType(int sqlType, int precision, int scale) {
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: case Types.SQLXML:
                return DataTypeUtils.STRING_TYPE;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return DataTypeUtils.INTEGER_TYPE;
            case Types.BIGINT:
                return DataTypeUtils.LONG_TYPE;
            case Types.REAL: case Types.FLOAT:
                return DataTypeUtils.FLOAT_TYPE;
            case Types.DOUBLE:
                return DataTypeUtils.DOUBLE_TYPE;
            case Types.NUMERIC: case Types.DECIMAL:
                if (scale == 0 && precision > 0 && precision < 10) {
                    return DataTypeUtils.INTEGER_TYPE;
                }
                if (scale == 0 && precision > 0 && precision < 19) {
                    return DataTypeUtils.LONG_TYPE;
                }
                return DataTypeUtils.BIGDECIMAL_TYPE;
            case Types.BIT: case Types.BOOLEAN:
                return DataTypeUtils.BOOLEAN_TYPE;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return DataTypeUtils.BINARY_TYPE;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataTypeUtils.TIMESTAMP_TYPE;
            default:
                return DataTypeUtils.OBJECT_TYPE;
        }
    }
}
