// Stand-in for the maker's base library: a named field of a structured data type.
package org.gardavan.base.types;

import java.io.Serializable;
import java.util.Objects;

public class TypeField implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;

    protected DataType type;

    public TypeField(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeField && Objects.equals(name, ((TypeField) o).name)
                && Objects.equals(type, ((TypeField) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
