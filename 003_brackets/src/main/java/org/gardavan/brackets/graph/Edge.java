/*
 * Stores one directed graph edge: its id, its type, free-form properties, and the ids of the
 * vertices where it starts and ends.
 */
package org.gardavan.brackets.graph;

import java.io.Serializable;
import java.util.Map;

public class Edge implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Start and end refer to vertices only by string id, so nothing here ensures that a matching
     * Vertex exists.
     */
    private String startId;

    private String endId;

    private String type;

    /**
     * Values are typed as Object, so Java serialization of this edge fails if any property value
     * is not serializable.
     */
    private Map<String, Object> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
