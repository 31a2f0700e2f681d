/*
 * Stores a graph node with a string id, an array of labels and free-form properties.
 */
package org.gardavan.brackets.graph;

import java.io.Serializable;
import java.util.Map;

public class Vertex implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * The same array is stored and returned, so editing the returned array changes this vertex.
     * Any label that is not serializable makes serialization of the vertex fail.
     */
    private Object[] labels;

    private Map<String, Object> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object[] getLabels() {
        return labels;
    }

    public void setLabels(Object[] labels) {
        this.labels = labels;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
