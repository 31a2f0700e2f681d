/*
 * Maps a tree of groups. Each group points to its parent through the PARENT_ID column and reaches
 * its direct children through the inverse collection. JOINED inheritance stores subclass fields in
 * their own tables, joined to BRK_GROUP by key. Two flags mark a group as original and as
 * modifiable, defaulting to false and true.
 */
package org.gardavan.brackets.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.gardavan.domain.core.Resource;

@Entity
@Table(name = "BRK_GROUP", indexes = {@Index(name = "IDX_AUTH_GRP_PARENT_ID", columnList = "PARENT_ID")})
@Inheritance(strategy = InheritanceType.JOINED)
public class BracketsGroup extends Resource {
    private static final long serialVersionUID = 1L;
    @Column(name = "ICON_PATH", length = 128)
    private String iconPath;
    // Lazy, so the parent row is loaded only when it is first accessed inside an open persistence
    // context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    private BracketsGroup parent;
    @Column(name = "RES_TYPE", length = 32)
    private String resourceType;
    @Column(name = "ORIGINAL")
    private boolean original = false;
    @Column(name = "MODIFIABLE")
    private boolean modifiable = true;
    // This is the inverse side: PARENT_ID is written from each child's parent field, so adding a
    // child here without calling setParent on it stores no link. Cascade ALL carries persist and
    // remove down the tree.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parent")
    private Set<BracketsGroup> children = new HashSet<>();

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public Set<BracketsGroup> getChildren() {
        return children;
    }

    public BracketsGroup getParent() {
        return this.parent;
    }

    public void setChildren(Set<BracketsGroup> children) {
        // Null becomes an empty set, so the collection held here is never null.
        if (null == children) {
            children = new HashSet<>();
        }
        this.children = children;
    }

    public void setParent(BracketsGroup parent) {
        this.parent = parent;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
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
