// Stand-in for the maker's base library: common data types and value conversions.
package org.gardavan.base.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public abstract class DataTypeUtils {
    public static final DataType STRING_TYPE = new StringType();
    public static final DataType BOOLEAN_TYPE = new DataType(DataTypeName.BOOLEAN);
    public static final DataType INTEGER_TYPE = new DataType(DataTypeName.INTEGER);
    public static final DataType LONG_TYPE = new DataType(DataTypeName.LONG);
    public static final DataType FLOAT_TYPE = new DataType(DataTypeName.FLOAT);
    public static final DataType DOUBLE_TYPE = new DoubleType();
    public static final DataType BIGDECIMAL_TYPE = new DataType(DataTypeName.BIGDECIMAL);
    public static final DataType BINARY_TYPE = new DataType(DataTypeName.BINARY);
    public static final DataType TIMESTAMP_TYPE = new DataType(DataTypeName.TIMESTAMP);
    public static final DataType OBJECT_TYPE = new DataType(DataTypeName.OBJECT);
    public static final DataType DEFAULT_MAP_TYPE = new MapType(new DataType[] { STRING_TYPE, OBJECT_TYPE });
    public static final DataType FLOAT_ARRAY_TYPE = new ArrayType(FLOAT_TYPE);
    public static final DataType STRING_ARRAY_TYPE = new ArrayType(STRING_TYPE);

    public static DataType createDataType(DataTypeName typeName, DataType[] parameterizedTypes,
            TypeField[] typeFields) {
        return new DataType(typeName, parameterizedTypes, typeFields);
    }

    public static boolean booleanValue(String value) {
        return Boolean.parseBoolean(value.trim());
    }

    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }

    /** The data type of a value. */
    public static DataType getType(Object value) {
        if (value instanceof String) return STRING_TYPE;
        if (value instanceof Boolean) return BOOLEAN_TYPE;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return INTEGER_TYPE;
        if (value instanceof Long || value instanceof BigInteger) return LONG_TYPE;
        if (value instanceof Float) return FLOAT_TYPE;
        if (value instanceof Double) return DOUBLE_TYPE;
        if (value instanceof BigDecimal) return BIGDECIMAL_TYPE;
        if (value instanceof byte[]) return BINARY_TYPE;
        if (value instanceof Date) return TIMESTAMP_TYPE;
        if (value instanceof Map) return DEFAULT_MAP_TYPE;
        if (value instanceof Collection || value instanceof Object[]) return new ArrayType(OBJECT_TYPE);
        return OBJECT_TYPE;
    }

    public static Boolean convert2Boolean(Object value) {
        if (value == null || value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return Boolean.valueOf(value.toString().trim());
    }

    public static Integer convert2Integer(Object value, Integer defaultValue) {
        if (value == null) return defaultValue;
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public static Long convert2Long(Object value, Long defaultValue) {
        if (value == null) return defaultValue;
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public static Float convert2Float(Object value, Float defaultValue) {
        if (value == null) return defaultValue;
        return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
    }

    public static Double convert2Double(Object value, Double defaultValue) {
        if (value == null) return defaultValue;
        return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
    }

    public static String convert2String(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static final String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** A date from a text in the pattern, or (null pattern) in an ISO-like or "yyyy-MM-dd[ HH:mm:ss]" form. */
    public static Date createDatetime(String value, String pattern) {
        try {
            return pattern != null ? DateUtils.parseDate(value.trim(), pattern)
                    : DateUtils.parseDate(value.trim(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                            "yyyy-MM-dd'T'HH:mm:ss", DEFAULT_DATETIME_PATTERN, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format("'%s' isn't a datetime!", value), e);
        }
    }

    public static String toDatetimeString(Date date, String pattern) {
        return DateFormatUtils.format(date, pattern != null ? pattern : DEFAULT_DATETIME_PATTERN);
    }
}
