/*
 * Describes a data object by name, URL, type and string tags, and can hold child objects of the
 * same class to form a tree.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ds.DataObjectType;

public class DataObjectDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private DataObjectType type;
    /**
     * Tags and children start as null, so callers must set them before adding entries or walking
     * the tree.
     */
    private Map<String, String> tags;
    /**
     * Each child is another DataObjectDto, so the structure can nest to any depth.
     */
    private List<DataObjectDto> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DataObjectType getType() {
        return type;
    }

    public void setType(DataObjectType type) {
        this.type = type;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public List<DataObjectDto> getChildren() {
        return children;
    }

    public void setChildren(List<DataObjectDto> children) {
        this.children = children;
    }
}
