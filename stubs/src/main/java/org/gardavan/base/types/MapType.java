// Stand-in for the maker's base library: a map data type of a key type and a value type.
package org.gardavan.base.types;

public class MapType extends DataType {
    private static final long serialVersionUID = 1L;

    public MapType(DataType[] keyValueTypes) {
        super(DataTypeName.MAP, keyValueTypes, null);
    }
}
