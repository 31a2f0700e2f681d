/*
 * Stores one tag as a name-value pair with its own id and the id of the object that owns it.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;

public class SourceTagDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String value;
    /**
     * Links the tag to its owner by id only; no reference to the owner object is held.
     */
    private String ownerId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
