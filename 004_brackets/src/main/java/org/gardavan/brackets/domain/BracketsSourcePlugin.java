/*
 * Maps a plugin descriptor for bracket data sources: name, alias, version, provider, category and
 * data object type, the main archive and factory class names, and large text fields for a
 * portrait, dependencies and XML configuration. Unlike the other domain classes here it does not
 * extend Resource and declares its own generated string key. Every field is a plain property set
 * and read through its accessors.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

/**
 * SINGLE_TABLE inheritance puts the fields of any subclass into BRK_SOURCE_PROF as well, and the
 * table declares no extra indexes.
 */
@Entity
@Table(name = "BRK_SOURCE_PROF",
        indexes = {})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class BracketsSourcePlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    // The named generator produces the key on first persist, and a value longer than 24 characters
    // would not fit the column.
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;

    // This is the only column declared not nullable, so a row cannot be inserted without a name.
    @Column(name = "RES_NAME", nullable = false, length = 128)
    private String name;

    @Column(name = "ALIAS", length = 128)
    private String alias;

    @Column(name = "VERSION", length = 64)
    private String version;

    @Column(name = "TYPES", length = 128)
    private String types;

    // With no @Enumerated, JPA stores this by ordinal, so reordering or inserting constants in
    // DataSourceCategory changes what existing rows mean.
    @Column(name = "CATEGORY")
    private DataSourceCategory category;

    // Also stored by ordinal, so the same ordering constraint applies to DataObjectType.
    @Column(name = "DATA_OBJECT_TYPE")
    private DataObjectType dataObjectType;

    @Column(name = "PROVIDER")
    private String provider;

    // Large text mapped as a CLOB and materialized into a String, so the whole value is loaded
    // into memory with the entity.
    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "BIG_PORTRAIT")
    private String bigPortrait;

    @Column(name = "MAIN_ARCHIVE", length = 128)
    private String mainArchive;

    @Column(name = "FACTORY_CLASS", length = 128)
    private String factoryClass;

    // Stored the same way as bigPortrait, and the mapping sets no length limit.
    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "DEPENDENCIES")
    private String dependencies;

    // XML text kept as a CLOB, and nothing in this class parses or validates it.
    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "XML_CONFIG")
    private String xmlConfiguration;


    /**
     * Constructs a {@code BracketsSourcePlugin} instance.
     */
    public BracketsSourcePlugin() {

    }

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public DataSourceCategory getCategory() {
        return category;
    }

    public void setCategory(DataSourceCategory category) {
        this.category = category;
    }

    public DataObjectType getDataObjectType() {
        return dataObjectType;
    }

    public void setDataObjectType(DataObjectType dataObjectType) {
        this.dataObjectType = dataObjectType;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getBigPortrait() {
        return bigPortrait;
    }

    public void setBigPortrait(String bigPortrait) {
        this.bigPortrait = bigPortrait;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public void setFactoryClass(String factoryClass) {
        this.factoryClass = factoryClass;
    }

    public String getDependencies() {
        return dependencies;
    }

    public void setDependencies(String dependencies) {
        this.dependencies = dependencies;
    }

    public String getXmlConfiguration() {
        return xmlConfiguration;
    }

    public void setXmlConfiguration(String xmlConfiguration) {
        this.xmlConfiguration = xmlConfiguration;
    }

    public String getMainArchive() {
        return mainArchive;
    }

    public void setMainArchive(String mainArchive) {
        this.mainArchive = mainArchive;
    }
}
