// Stand-in for the maker's datax library: a column description; source details are kept as tags.
package org.gardavan.datax.sd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.base.types.DataType;

public class GeneralColumnMetadata extends TaggerUnit<Serializable> implements ColumnMetadata {
    private static final long serialVersionUID = 1L;

    public static final String T_COL_ORG_TYPE = "orgType";
    public static final String T_COL_PRECISION = "precision";
    public static final String T_COL_SCALE = "scale";
    public static final String T_COL_DEFAULT_VALUE = "defaultValue";
    public static final String T_COL_KEY = "key";

    protected String name;

    protected DataType type;

    protected boolean nullable;

    protected List<ColumnMetadata> childColumns = new LinkedList<ColumnMetadata>();

    public GeneralColumnMetadata() {
    }

    public GeneralColumnMetadata(String name) {
        this.name = name;
    }

    public GeneralColumnMetadata(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public GeneralColumnMetadata(ColumnMetadata columnMetadata) {
        this.name = columnMetadata.getName();
        this.type = columnMetadata.getType();
        this.nullable = columnMetadata.isNullable();
        if (columnMetadata.getChildColumns() != null) {
            this.childColumns.addAll(columnMetadata.getChildColumns());
        }
        this.tags.putAll(columnMetadata.getAllTags());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public void setType(DataType type) {
        this.type = type;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    @Override
    public List<ColumnMetadata> getChildColumns() {
        return childColumns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setChildColumns(List<? extends ColumnMetadata> childColumns) {
        this.childColumns = (List<ColumnMetadata>) childColumns;
    }

    public void addChildColumn(ColumnMetadata childColumn) {
        childColumns.add(childColumn);
    }

    @Override
    public String getOriginalType() {
        Serializable value = getTag(T_COL_ORG_TYPE);
        if (value == null) {
            return type == null ? null : type.getTypeName().name();
        }
        return value.toString();
    }

    @Override
    public void setOriginalType(String originalType) {
        addTag(T_COL_ORG_TYPE, originalType);
    }

    public int getPrecision() {
        return intTag(T_COL_PRECISION);
    }

    public void setPrecision(int precision) {
        addTag(T_COL_PRECISION, precision);
    }

    public int getScale() {
        return intTag(T_COL_SCALE);
    }

    public void setScale(int scale) {
        addTag(T_COL_SCALE, scale);
    }

    public void setDefaultValue(Serializable defaultValue) {
        if (defaultValue == null) {
            removeTag(T_COL_DEFAULT_VALUE);
        } else {
            addTag(T_COL_DEFAULT_VALUE, defaultValue);
        }
    }

    public boolean isKey() {
        return Boolean.TRUE.equals(getTag(T_COL_KEY));
    }

    public void setKey(boolean key) {
        addTag(T_COL_KEY, key);
    }

    protected int intTag(String tag) {
        Serializable value = getTag(tag);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
