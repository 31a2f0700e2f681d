/*
 * Mutable bean for one node of a data-object tree. Each node holds a name, url, type, alias,
 * source link, element descriptor and a list of child nodes of the same class, plus a boolean flag
 * and a long size. The getters and setters only store and return fields; nothing is validated or
 * computed.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.List;

import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.vo.ElementDescriptorVo;

public class AppDataObjectDto implements Serializable {

    private String name;

    private String url;

    private DataObjectType type;

    private String alias;

    private String sourceLink;

    private ElementDescriptorVo elementDescriptor;

    /**
     * Holds nodes of this same class, so one instance can root a tree of any depth. It stays null
     * until setChildren is called. getChildren returns the stored list itself, so a change made
     * through either reference is seen by both.
     */
    private List<AppDataObjectDto> children;

    /**
     * Defaults to false and is set on its own; it is never derived from the size of children.
     */
    private boolean hugeAmountOfChildren;

    /**
     * Defaults to 0; nothing in this class sums it from the children.
     */
    private long totalSize;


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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<AppDataObjectDto> getChildren() {
        return children;
    }

    public void setChildren(
            List<AppDataObjectDto> children) {
        this.children = children;
    }

    public ElementDescriptorVo getElementDescriptor() {
        return elementDescriptor;
    }

    public void setElementDescriptor(
            ElementDescriptorVo elementDescriptor) {
        this.elementDescriptor = elementDescriptor;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public boolean isHugeAmountOfChildren() {
        return hugeAmountOfChildren;
    }

    public void setHugeAmountOfChildren(boolean hugeAmountOfChildren) {
        this.hugeAmountOfChildren = hugeAmountOfChildren;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
