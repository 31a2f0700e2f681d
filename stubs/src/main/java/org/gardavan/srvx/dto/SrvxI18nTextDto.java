// Stand-in for the maker's srvx module: the transfer form of an i18n text.
package org.gardavan.srvx.dto;

import java.io.Serializable;

public class SrvxI18nTextDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String ownerId;
    private String ownerType;
    private String lang;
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
