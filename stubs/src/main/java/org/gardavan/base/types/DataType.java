// Stand-in for the maker's base library: a data type (its kind, type parameters and fields), written by Gson.
package org.gardavan.base.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    protected DataTypeName typeName;

    protected DataType[] parameterizedTypes;

    protected TypeField[] typeFields;

    public DataType() {
    }

    public DataType(DataTypeName typeName) {
        this.typeName = typeName;
    }

    public DataType(DataTypeName typeName, DataType[] parameterizedTypes, TypeField[] typeFields) {
        this.typeName = typeName;
        this.parameterizedTypes = parameterizedTypes;
        this.typeFields = typeFields;
    }

    public DataTypeName getTypeName() {
        return typeName;
    }

    public DataTypeName getName() {
        return typeName;
    }

    /** The name of the type's kind, as a column's original type holds it. */
    public String getType() {
        return typeName == null ? null : typeName.name();
    }

    public DataType[] getParameterizedTypes() {
        return parameterizedTypes;
    }

    public TypeField[] getTypeFields() {
        return typeFields;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataType)) {
            return false;
        }
        DataType other = (DataType) o;
        return typeName == other.typeName && Arrays.equals(parameterizedTypes, other.parameterizedTypes)
                && Arrays.equals(typeFields, other.typeFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeName, Arrays.hashCode(parameterizedTypes), Arrays.hashCode(typeFields));
    }

    @Override
    public String toString() {
        return parameterizedTypes == null ? String.valueOf(typeName)
                : typeName + Arrays.toString(parameterizedTypes);
    }
}
