/*
 * Bean that adds a source type, descriptor type, XML configuration and category to the fields
 * inherited from AuthxManagerResourceDto. Unlike BracketSourceDto, it carries no Swagger or
 * Jackson annotations. It has no default values.
 */
package org.gardavan.brackets.dto;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;

public class DataSourceDto extends AuthxManagerResourceDto {
    /**
     * sourceType and descriptorType are free strings. Only sourceCategory is limited to the
     * DataSourceCategory constants.
     */
    private String sourceType;
    private String descriptorType;
    private String xmlConfiguration;
    private DataSourceCategory sourceCategory;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getXmlConfiguration() {
        return xmlConfiguration;
    }

    public void setXmlConfiguration(String xmlConfiguration) {
        this.xmlConfiguration = xmlConfiguration;
    }

    public String getDescriptorType() {
        return descriptorType;
    }

    public void setDescriptorType(String descriptorType) {
        this.descriptorType = descriptorType;
    }

    public DataSourceCategory getSourceCategory() {
        return sourceCategory;
    }

    public void setSourceCategory(DataSourceCategory sourceCategory) {
        this.sourceCategory = sourceCategory;
    }
}
