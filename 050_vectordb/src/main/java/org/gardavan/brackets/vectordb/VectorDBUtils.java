/*
 * Converts between the vector database field types, the framework's DataType values and the
 * lowercase type names stored in column metadata.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.model.param.collection.FieldType;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;

public class VectorDBUtils {
    public static DataType toDataType(FieldType fieldType) {
        // Uint64 maps to INTEGER_TYPE and Vector to FLOAT_ARRAY_TYPE, and any other field type
        // falls back to STRING_TYPE.
        switch (fieldType) {
            case String:
                return DataTypeUtils.STRING_TYPE;
            case Vector:
                return DataTypeUtils.FLOAT_ARRAY_TYPE;
            case Uint64:
                return DataTypeUtils.INTEGER_TYPE;
        }
        return DataTypeUtils.STRING_TYPE;
    }

    public static FieldType toFieldType(DataType dataType) {
        // The comparison is by identity against the DataTypeUtils constants, and anything else
        // becomes String.
        if (dataType == DataTypeUtils.INTEGER_TYPE) {
            return FieldType.Uint64;
        } else if (dataType == DataTypeUtils.FLOAT_ARRAY_TYPE) {
            return FieldType.Vector;
        }
        return FieldType.String;
    }

    public static FieldType getType(String type) {
        FieldType fieldType = null;
        // Only the exact lowercase names match: other strings return null, and a null argument
        // makes the switch throw NullPointerException.
        switch (type) {
            case "vector":
                fieldType = FieldType.Vector;
                break;
            case "string":
                fieldType = FieldType.String;
                break;
            case "uint64":
                fieldType = FieldType.Uint64;
                break;
            default:break;
        }
        return fieldType;
    }
}
