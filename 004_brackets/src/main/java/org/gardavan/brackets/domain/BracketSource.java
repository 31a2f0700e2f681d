/*
 * Persists a data source in BRK_SOURCE on top of Resource, with its type, category, XML
 * configuration, JSON properties, an encrypt flag and the group it belongs to. The JOINED strategy
 * lets subclasses add their own tables, joined to this one by primary key. The fields are
 * protected so those subclasses can use them directly.
 */
package org.gardavan.brackets.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.domain.core.Resource;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "BRK_SOURCE")
@Inheritance(strategy = InheritanceType.JOINED)
public class BracketSource extends Resource {
    private static final long serialVersionUID = 1L;
    @Column(name = "SRC_TYPE", length = 64)
    protected String sourceType;
    /**
     * Stored as the constant's name in at most 32 characters, so renaming a DataSourceCategory
     * constant makes existing rows fail to load.
     */
    @Column(name = "SRC_CAT", length = 32)
    @Enumerated(EnumType.STRING)
    protected DataSourceCategory sourceCategory;
    /**
     * MaterializedClobType stores the text as a CLOB but exposes it as a plain String that is
     * loaded in full.
     */
    @Lob
    @Type(type = "org.hibernate.type.MaterializedClobType")
    @Column(name = "XML_CONFIG")
    protected String xmlConfiguration;
    @Lob
    @Type(type = "org.hibernate.type.MaterializedClobType")
    @Column(name = "JSON_PROPS")
    protected String jsonProperties;
    @Column(name = "ENCRYPT")
    protected boolean encrypt;
    /**
     * The group is loaded lazily on first access, which needs an open session. The GROUP_ID column
     * may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    protected BracketsGroup group;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public DataSourceCategory getSourceCategory() {
        return sourceCategory;
    }

    public void setSourceCategory(DataSourceCategory sourceCategory) {
        this.sourceCategory = sourceCategory;
    }

    public String getXmlConfiguration() {
        return xmlConfiguration;
    }

    public void setXmlConfiguration(String xmlConfiguration) {
        this.xmlConfiguration = xmlConfiguration;
    }

    public String getJsonProperties() {
        return jsonProperties;
    }

    public void setJsonProperties(String jsonProperties) {
        this.jsonProperties = jsonProperties;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public BracketsGroup getGroup() {
        return group;
    }

    public void setGroup(BracketsGroup group) {
        this.group = group;
    }
}
