/*
 * Base DataObject that keeps identity, type, tags and descriptors in plain fields and builds every
 * tree query on one overridable method, getChildren(). The name and type filters and the recursive
 * getDataObjects() walk all call getChildren(), so a subclass that overrides only that method gets
 * searching and flattening. Without an override the object is a leaf with no children, and its
 * data size reports as unknown.
 */
package org.gardavan.brackets.ds;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.util.io.PathUtils;

public abstract class AbstractDataObject implements DataObject {
    protected String url;
    protected String name;
    protected String alias;
    /**
     * Objects built with the no-arg constructor keep this default type.
     */
    protected DataObjectType type = DataObjectType.UNSTRUCTED;
    protected String externalId;
    protected Map<String, String> tags = new HashMap<String, String>();

    protected GroupParameter groupParameter;
    protected List<CompoxDescriptor> compoxDescriptors;

    protected AbstractDataObject() {
    }

    /**
     * Type must be non-null and url non-empty, or Validate throws before any field is set.
     */
    protected AbstractDataObject(DataObjectType type, String url) {
        Validate.notNull(type, "type is null!");
        Validate.notEmpty(url, "url is empty!");
        this.type = type;
        this.url = url;
        // Drops one trailing slash or backslash before the file-name lookup, so "a/b/" is looked
        // up as "a/b". Only a single trailing separator is removed, and a url of just "/" becomes
        // an empty string.
        String subUrl = url;
        char ch = url.charAt(url.length() - 1);
        if (ch == "/".charAt(0) || ch == "\\".charAt(0))
            subUrl = url.substring(0, url.length() - 1);
        this.name = PathUtils.getFileName(subUrl);
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the name while no alias has been set.
     */
    public String getAlias() {
        if (alias != null)
            return alias;
        else
            return name;
    }

    public DataObjectType getType() {
        return type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setType(DataObjectType type) {
        this.type = type;
    }

    public String addTag(String key, String value) {
        return tags.put(key, value);
    }

    public String removeTag(String key) {
        return tags.remove(key);
    }

    public String getTag(String key) {
        return tags.get(key);
    }

    public Map<String, String> getAllTags() {
        // Returns the backing map itself, so a caller that changes it changes this object's tags.
        return tags;
    }

    /**
     * Default is a leaf. Each query below starts from this method, so subclasses with children
     * must override it.
     */
    public List<DataObject> getChildren() throws IOException {
        return new LinkedList<DataObject>();
    }

    /**
     * A null or empty pattern means no filter and returns all direct children.
     */
    public List<DataObject> getChildren(String namePattern) throws IOException {
        if (StringUtils.isEmpty(namePattern))
            return getChildren();
        List<DataObject> children = getChildren();
        return getDataObjects(children, namePattern);
    }

    /**
     * Case-insensitive substring match on the name, lowercased with Locale.ROOT so the result does
     * not depend on the default locale. For example, the pattern "ORD" matches "orders" and
     * "Old_Orders".
     */
    protected List<DataObject> getDataObjects(List<DataObject> dataObjects, String namePattern) {
        List<DataObject> rets = new LinkedList<DataObject>();
        for (DataObject dataObject : dataObjects) {
            if (dataObject.getName().toLowerCase(Locale.ROOT)
                    .contains(namePattern.toLowerCase(Locale.ROOT))) {
                rets.add(dataObject);
            }
        }
        return rets;
    }

    public List<DataObject> getChildren(DataObjectType type) throws IOException {
        Validate.notNull(type, "type is null!");
        List<DataObject> children = getChildren();
        return getDataObjects(children, type);
    }

    /**
     * Enum constants are singletons, so comparing with == is exact.
     */
    protected List<DataObject> getDataObjects(List<DataObject> dataObjects, DataObjectType type) {
        List<DataObject> rets = new LinkedList<DataObject>();
        for (DataObject dataObject : dataObjects) {
            if (dataObject.getType() == type) {
                rets.add(dataObject);
            }
        }
        return rets;
    }

    /**
     * Pre-order flattening of the whole subtree, excluding this object: each child comes before
     * its own descendants. A child A with child A1, followed by B, gives [A, A1, B]. Every call
     * walks the full tree again.
     */
    public List<DataObject> getDataObjects() throws IOException {
        List<DataObject> rets = new LinkedList<DataObject>();
        List<DataObject> children = getChildren();
        for (DataObject child : children) {
            rets.add(child);
            rets.addAll(child.getDataObjects());
        }
        return rets;
    }

    public List<DataObject> getDataObjects(String namePattern) throws IOException {
        // Unlike getChildren(String), an empty pattern here throws instead of returning
        // everything.
        Validate.notEmpty(namePattern, "namePattern is empty!");
        List<DataObject> dataObjects = getDataObjects();
        return getDataObjects(dataObjects, namePattern);
    }

    public List<DataObject> getDataObjects(DataObjectType type) throws IOException {
        Validate.notNull(type, "type is null!");
        List<DataObject> dataObjects = getDataObjects();
        return getDataObjects(dataObjects, type);
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public GroupParameter getParameters() {
        return groupParameter;
    }

    @Override
    public List<CompoxDescriptor> getCompoxDescriptors() {
        return compoxDescriptors;
    }

    /**
     * -1 means the size is unknown. Subclasses that can measure it override this method.
     */
    public long getDataSize() throws IOException {
        return -1;
    }
}
