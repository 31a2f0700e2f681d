// Stand-in for the maker's datax library: a JSON value as the Java value of a data type.
package org.gardavan.datax.util.json;

import com.google.gson.JsonElement;

import org.gardavan.base.types.DataType;

public abstract class JsonConvertor {

    // Booleans and numbers as their Java kind, other primitives as text, objects and arrays as their JSON
    public static Object getJsonValue(JsonElement element, DataType dataType) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            return element.toString();
        }
        switch (dataType == null ? "" : dataType.getTypeName().name()) {
        case "BOOLEAN":
            return element.getAsBoolean();
        case "INTEGER":
            return element.getAsInt();
        case "LONG":
            return element.getAsLong();
        case "FLOAT":
            return element.getAsFloat();
        case "DOUBLE":
            return element.getAsDouble();
        case "BIGDECIMAL":
            return element.getAsBigDecimal();
        default:
            return element.getAsString();
        }
    }
}
