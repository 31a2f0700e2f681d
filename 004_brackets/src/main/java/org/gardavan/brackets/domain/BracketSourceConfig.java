/*
 * Persists a named configuration in BRK_SOURCE_CONFIG as a binary large object, together with an
 * extend name and an owner id. The id is produced by a custom generator on first save, and the
 * class has no other logic.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "BRK_SOURCE_CONFIG")
public class BracketSourceConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    @Column(name = "RES_NAME", length = 255)
    private String name;
    /**
     * The extend name is limited to 64 characters.
     */
    @Column(name = "EXTEND_NAME", length = 64)
    private String extendName;
    /**
     * Owner ids here hold at most 24 characters, the same length as generated ids, while
     * BracketDocument allows 128.
     */
    @Column(name = "OWNER_ID", length = 24)
    private String ownerId;
    /**
     * Held as one byte array that loads with the entity. getData returns that array itself, so
     * changing it changes the entity's state.
     */
    @Lob
    @Column(name = "CONFIG_DATA")
    private byte[] data;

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

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
