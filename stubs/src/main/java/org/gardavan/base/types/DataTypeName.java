// Stand-in for the maker's base library: the kinds of data types.
package org.gardavan.base.types;

public enum DataTypeName {
    STRING, BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, BIGINTEGER, BIGDECIMAL, BINARY, DATE, TIME,
    TIMESTAMP, OBJECT, ARRAY, MAP, STRUCT
}
