// Stand-in for the maker's datax library: the description of one column (name, type, tags, child columns).
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.List;

import org.gardavan.base.interfaces.Tagable;
import org.gardavan.base.types.DataType;

public interface ColumnMetadata extends Tagable<Serializable>, Serializable {
    String getName();

    void setName(String name);

    void setType(DataType type);

    void setOriginalType(String originalType);

    DataType getType();

    boolean isNullable();

    String getOriginalType();

    List<ColumnMetadata> getChildColumns();

    void setChildColumns(List<? extends ColumnMetadata> childColumns);
}
