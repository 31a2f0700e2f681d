// Stand-in for the maker's base library: the STRING data type.
package org.gardavan.base.types;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super(DataTypeName.STRING);
    }
}
