/*
 * JPA entity for table BRK_SOURCE_LOGO, holding one logo text per resource id.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BRK_SOURCE_LOGO")
public class BracketsSourceLogo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Unlike the generated-id entities, this id is assigned by the caller and may be up to 128
     * characters, so it must be set before persisting.
     */
    @Id
    @Column(name = "RES_ID", length = 128)
    private String id;
    /**
     * The logo is stored as a character large object but mapped to a String, so it is read and
     * written whole.
     */
    @Lob
    @Type(type = "org.hibernate.type.MaterializedClobType")
    @Column(name = "LOGO")
    private String logo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
