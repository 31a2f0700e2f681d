/*
 * Adds an id, a type, a resource space, an icon path and two flags to the fields inherited from
 * AuthxManagerResourceDto. Apart from the defaults of its flags, it only stores values and has no
 * logic.
 */
package org.gardavan.brackets.dto;

import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;

public class GroupDto extends AuthxManagerResourceDto {
    private static final long serialVersionUID = 1L;

    /**
     * The id is a plain string set by callers; nothing here generates it.
     */
    private String id;
    private String type;
    private String resourceSpace;
    private String iconPath;
    /**
     * Defaults to false.
     */
    private boolean original;
    /**
     * Starts as true, so a newly built group counts as modifiable until setModifiable(false) is
     * called.
     */
    private boolean modifiable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResourceSpace() {
        return resourceSpace;
    }

    public void setResourceSpace(String resourceSpace) {
        this.resourceSpace = resourceSpace;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }
}
