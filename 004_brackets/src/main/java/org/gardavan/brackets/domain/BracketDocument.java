/*
 * Persists a named document in BRK_DOCUMENT with an owner id, a related-type string and its
 * content as a binary large object. The id is filled by a custom generator on insert.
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
@Table(name = "BRK_DOCUMENT")
public class BracketDocument implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    @Column(name = "RES_NAME", length = 255)
    private String name;
    /**
     * Allows owner ids of up to 128 characters, wider than the 24 that BracketSourceConfig allows.
     */
    @Column(name = "OWNER_ID", length = 128)
    private String ownerId;
    /**
     * A plain string of at most 64 characters; nothing here restricts its values.
     */
    @Column(name = "RELATED_TYPE", length = 64)
    private String relatedType;
    /**
     * Mapped as a BLOB and held as one byte array, so the whole content sits in memory whenever
     * the entity does. getData returns that same array, not a copy.
     */
    @Lob
    @Column(name = "DOC_DATA")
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getRelatedType() {
        return relatedType;
    }

    public void setRelatedType(String relatedType) {
        this.relatedType = relatedType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
