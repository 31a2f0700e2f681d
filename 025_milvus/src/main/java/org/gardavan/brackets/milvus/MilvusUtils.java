/*
 * Translates between Milvus gRPC data types and the platform's DataType constants, and coerces
 * values into Java forms matching a Milvus type. toDataType and toMilvusDataType map in opposite
 * directions. convertTo relies on DataTypeUtils converters for scalars and on toFloatList to
 * flatten vector input.
 */
package org.gardavan.brackets.milvus;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.util.io.InputStreamUtils;

public class MilvusUtils {
    /**
     * Several Milvus types collapse onto one constant, so a round trip can change the type: Int8
     * becomes INTEGER_TYPE, which toMilvusDataType turns into Int32. VarChar and String both
     * become STRING_TYPE. Unlisted types become OBJECT_TYPE.
     */
    public static DataType toDataType(io.milvus.grpc.DataType milvusType){
        switch (milvusType){
            case Bool:
                return DataTypeUtils.BOOLEAN_TYPE;
            case Int8:
            case Int16:
            case Int32:
                return DataTypeUtils.INTEGER_TYPE;
            case Int64:
                return DataTypeUtils.LONG_TYPE;
            case Float:
                return DataTypeUtils.FLOAT_TYPE;
            case Double:
                return DataTypeUtils.DOUBLE_TYPE;
            case FloatVector:
                return DataTypeUtils.FLOAT_ARRAY_TYPE;
            case BinaryVector:
                return DataTypeUtils.BINARY_TYPE;
            case VarChar:
            case String:
                return DataTypeUtils.STRING_TYPE;
            default:
                return DataTypeUtils.OBJECT_TYPE;
        }
    }

    /**
     * Compares by reference against the DataTypeUtils constants. Any other DataType, including
     * OBJECT_TYPE, yields UNRECOGNIZED.
     */
    public static io.milvus.grpc.DataType toMilvusDataType(org.gardavan.base.types.DataType dataType){
        if(dataType == DataTypeUtils.INTEGER_TYPE){
            return io.milvus.grpc.DataType.Int32;
        }

        if(dataType == DataTypeUtils.LONG_TYPE){
            return io.milvus.grpc.DataType.Int64;
        }

        if(dataType == DataTypeUtils.DOUBLE_TYPE){
            return io.milvus.grpc.DataType.Double;
        }

        if(dataType == DataTypeUtils.FLOAT_TYPE){
            return io.milvus.grpc.DataType.Float;
        }

        if(dataType == DataTypeUtils.BOOLEAN_TYPE){
            return io.milvus.grpc.DataType.Bool;
        }

        if(dataType == DataTypeUtils.STRING_TYPE){
            return io.milvus.grpc.DataType.VarChar;
        }

        if(dataType == DataTypeUtils.BINARY_TYPE){
            return io.milvus.grpc.DataType.BinaryVector;
        }

        if(dataType == DataTypeUtils.FLOAT_ARRAY_TYPE){
            return io.milvus.grpc.DataType.FloatVector;
        }

        return io.milvus.grpc.DataType.UNRECOGNIZED;
    }

    /**
     * Null comes back unchanged for every type. Int8 and Int16 first convert to int and then
     * narrow, keeping only the low bits: 300 becomes (byte)44. Types not listed return the input
     * as is.
     */
    public static Object convertTo(Object o, io.milvus.grpc.DataType dataType){
        if(o == null) {
            return o;
        }

        switch (dataType){
            case Int8:
                int n8 = DataTypeUtils.convert2Integer(o, null);
                return (byte)n8;
            case Int16:
                int n16 = DataTypeUtils.convert2Integer(o, null);
                return (short)n16;
            case Int32:
                return DataTypeUtils.convert2Integer(o, null);
            case Int64:
                return DataTypeUtils.convert2Long(o, null);
            case Float:
                return DataTypeUtils.convert2Float(o, null);
            case Double:
                return DataTypeUtils.convert2Double(o, null);
            case Bool:
                return DataTypeUtils.convert2Boolean(o);
            case VarChar:
            case String:
                return DataTypeUtils.convert2String(o, null);
            case BinaryVector:
                return InputStreamUtils.toBytes(o);
            case FloatVector:
                return toFloatList(o);
            default:
                return o;
        }
    }

    /**
     * Recursively flattens nested arrays and collections into one flat list, e.g. {{1,2},{3}}
     * gives [1.0, 2.0, 3.0]. A lone scalar becomes a one-element list.
     */
    public static List<Float> toFloatList(Object o){
        if(o == null){
            return null;
        }

        if(o.getClass().isArray()){
            return toFloatListByArray(o);
        }

        if(o instanceof Collection){
            return toFloatListByCollection((Collection) o);
        }

        List<Float> floats = new LinkedList<>();
        floats.add(DataTypeUtils.convert2Float(o, null));
        return floats;
    }

    protected static List<Float> toFloatListByArray(Object array){
        List<Float> floats = new LinkedList<>();
        // Array.getLength and Array.get also work on primitive arrays, boxing each element before
        // it is converted.
        int length = Array.getLength(array);
        for(int i = 0; i < length; ++i){
            floats.addAll(toFloatList(Array.get(array, i)));
        }

        return floats;
    }

    protected static List<Float> toFloatListByCollection(Collection collection){
        List<Float> floats = new LinkedList<>();

        // Elements are flattened in iteration order, so the float order follows the collection's
        // own ordering.
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()){
            floats.addAll(toFloatList(iterator.next()));
        }

        return floats;
    }
}
