/*
 * JPA entity mapped to table BRK_SOURCE_TAG. Each row holds one name/value pair tied to an owner
 * through OWNER_ID, and it is read and written only through plain getters and setters.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "BRK_SOURCE_TAG")
public class BracketSourceTag implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Hibernate fills the id on persist through the generator registered as UUID. The column holds
     * at most 24 characters, so any id set by hand must fit.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    @Column(name = "TAG_NAME", length = 128)
    private String name;
    @Column(name = "TAG_VALUE", length = 255)
    private String value;
    /**
     * OWNER_ID is a plain string column, not a mapped relation, so nothing in this entity checks
     * that the owner exists.
     */
    @Column(name = "OWNER_ID", length = 24)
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
