/*
 * Maps a persisted template record that pairs a source type string and a category with template
 * text of up to 4000 characters. It adds these three columns to what it inherits from Resource,
 * and the table index covers the RES_ID column.
 */
package org.gardavan.brackets.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.domain.core.Resource;

@Entity
@Table(name = "BRK_SOURCE_TEMPLATE", indexes = {@Index(name = "IDX_BRK_SOURCE_ID", columnList = "RES_ID")})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class BracketSourceTemplate extends Resource {
    @Column(name = "SRC_TYPE", length = 64)
    protected String sourceType;

    // Stored by enum constant name, so renaming a constant leaves existing rows unreadable, and
    // names longer than 32 characters do not fit.
    @Column(name = "SRC_CAT", length = 32)
    @Enumerated(EnumType.STRING)
    protected DataSourceCategory sourceCategory;

    @Column(name = "SRC_TEMPLATE", length = 4000)
    protected String sourceTemplate;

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

    public String getSourceTemplate() {
        return sourceTemplate;
    }

    public void setSourceTemplate(String sourceTemplate) {
        this.sourceTemplate = sourceTemplate;
    }
}
