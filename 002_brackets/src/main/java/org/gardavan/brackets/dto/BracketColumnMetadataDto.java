/*
 * Carries one column's metadata as a serializable bean. Its fields match those the BracketColumn
 * entity persists, but nested columns are kept in a list instead of a set. Getters return the live
 * field values, so a caller that edits a returned map or list edits this object.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BracketColumnMetadataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    /**
     * Any Serializable value may be stored here, so the DTO serializes only if the value assigned
     * here does.
     */
    private Serializable defaultValue;
    private boolean nullable;
    /**
     * Precision and scale are boxed and start as null, while nullable and key are primitives that
     * start as false.
     */
    private Integer precision;
    private Integer scale;
    private String jsonProps;
    private boolean key;
    /**
     * Starts as an empty HashMap, so a new instance can be filled through getProperties without a
     * setter call. setProperties can still replace it with null.
     */
    private Map<String, Serializable> properties = new HashMap<>();
    private Map<String, Serializable> tags = new HashMap<>();
    /**
     * Left null until set, unlike the two maps. Each child is itself a full column DTO, so columns
     * may nest to any depth.
     */
    private List<BracketColumnMetadataDto> childColumns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Serializable getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Serializable defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getJsonProps() {
        return jsonProps;
    }

    public void setJsonProps(String jsonProps) {
        this.jsonProps = jsonProps;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public Map<String, Serializable> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Serializable> properties) {
        this.properties = properties;
    }

    public Map<String, Serializable> getTags() {
        return tags;
    }

    public void setTags(Map<String, Serializable> tags) {
        this.tags = tags;
    }

    public List<BracketColumnMetadataDto> getChildColumns() {
        return childColumns;
    }

    public void setChildColumns(List<BracketColumnMetadataDto> childColumns) {
        this.childColumns = childColumns;
    }
}
