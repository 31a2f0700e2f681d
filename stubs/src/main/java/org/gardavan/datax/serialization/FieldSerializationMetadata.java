// Stand-in for the maker's datax library: one field of a serialization schema (name, position, type).
package org.gardavan.datax.serialization;

import org.gardavan.base.types.DataTypeName;

public class FieldSerializationMetadata {

    protected String name;

    protected int index;

    protected DataTypeName dataType;

    protected String bizType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DataTypeName getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeName dataType) {
        this.dataType = dataType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
