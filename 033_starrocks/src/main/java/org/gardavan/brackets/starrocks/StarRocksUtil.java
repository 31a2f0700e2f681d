/*
 * Maps a StarRocks column type name to the framework's DataType and falls back to OBJECT_TYPE for
 * any name it does not list.
 */
package org.gardavan.brackets.starrocks;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;

public class StarRocksUtil {

    public static DataType getDataType(String originalType) {
        DataType dataType = DataTypeUtils.OBJECT_TYPE;
        // Matching is exact and case-sensitive on the bare name, so "int" or "DECIMAL(10,2)" reach
        // the default; a null argument makes the string switch throw NullPointerException.
        switch (originalType) {
            case "TINYINT":
            case "SMALLINT":
            case "INT":
            case "BIGINT":
            // LARGEINT shares INTEGER_TYPE with the narrower integer types.
            case "LARGEINT":
                dataType = DataTypeUtils.INTEGER_TYPE;
                break;
            case "DECIMAL":
                dataType = DataTypeUtils.BIGDECIMAL_TYPE;
                break;
            case "DOUBLE":
                dataType = DataTypeUtils.DOUBLE_TYPE;
                break;
            case "FLOAT":
                dataType = DataTypeUtils.FLOAT_TYPE;
                break;
            case "BOOLEAN":
                dataType = DataTypeUtils.BOOLEAN_TYPE;
                break;
            // PERCENTILE values are treated as strings.
            case "PERCENTILE":
                dataType = DataTypeUtils.STRING_TYPE;
                break;
            case "CHAR":
            case "STRING":
            case "VARCHAR":
                dataType = DataTypeUtils.STRING_TYPE;
                break;
            case "BINARY":
                dataType = DataTypeUtils.BINARY_TYPE;
                break;
            case "DATE":
            case "DATETIME":
                // DATE maps to TIMESTAMP_TYPE as well, even though it carries no time part.
                dataType = DataTypeUtils.TIMESTAMP_TYPE;
                break;
            // These complex types are listed explicitly but get the same OBJECT_TYPE as the
            // default branch.
            case "ARRAY":
            case "JSON":
            case "MAP":
            case "STRUCT":
            case "BITMAP":
            case "HLL":
                dataType = DataTypeUtils.OBJECT_TYPE;
                break;
            default:
                dataType = DataTypeUtils.OBJECT_TYPE;
        }
        return dataType;
    }
}
