// Stand-in for the maker's base library: an array data type of one element type.
package org.gardavan.base.types;

public class ArrayType extends DataType {
    private static final long serialVersionUID = 1L;

    public ArrayType(DataType elementType) {
        super(DataTypeName.ARRAY, new DataType[] { elementType }, null);
    }
}
