/*
 * Holds a named group of column DTOs together with tags and a list of attribute strings, all
 * serializable. Every collection starts empty and mutable, and the getters return it directly so
 * it can be filled in place.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BracketColumnSetMetadataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The ArrayList keeps columns in insertion order, unlike the Set used by the persisted
     * BracketColumnSet.
     */
    private List<BracketColumnMetadataDto> columns = new ArrayList<>();
    private Map<String, Serializable> tags = new HashMap<>();
    private List<String> attribute = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BracketColumnMetadataDto> getColumns() {
        return columns;
    }

    public void setColumns(List<BracketColumnMetadataDto> columns) {
        this.columns = columns;
    }

    public Map<String, Serializable> getTags() {
        return tags;
    }

    public void setTags(Map<String, Serializable> tags) {
        this.tags = tags;
    }

    public List<String> getAttribute() {
        return attribute;
    }

    public void setAttribute(List<String> attribute) {
        this.attribute = attribute;
    }
}
