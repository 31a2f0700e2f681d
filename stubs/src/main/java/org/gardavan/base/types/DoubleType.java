// Stand-in for the maker's base library: the DOUBLE data type.
package org.gardavan.base.types;

public class DoubleType extends DataType {
    private static final long serialVersionUID = 1L;

    public DoubleType() {
        super(DataTypeName.DOUBLE);
    }
}
