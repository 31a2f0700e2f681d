// Stand-in for the maker's srvx module: a text of an owner (e.g. a source type's alias) in one language.
package org.gardavan.srvx.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "SRVX_I18N_TEXT")
public class SrvxI18nText implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    @Column(name = "OWNER_ID", length = 128)
    private String ownerId;
    @Column(name = "OWNER_TYPE", length = 64)
    private String ownerType;
    @Column(name = "LANG", length = 32)
    private String lang;
    @Column(name = "I18N_TEXT", length = 4000)
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
