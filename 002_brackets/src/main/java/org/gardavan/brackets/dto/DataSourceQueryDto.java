/*
 * Serializable query bean holding an optional source type, an optional category and a set of tag
 * ids. Jackson binding ignores unknown JSON keys. Each field is only stored and returned, with no
 * checks.
 */
package org.gardavan.brackets.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.gardavan.brackets.ds.DataSourceCategory;

@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSourceQueryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * sourceType and dataSourceCategory have no default and stay null until their setters run.
     */
    @ApiModelProperty(value = "数据库类型",
            example = "MYSQL",
            notes = "数据库类型")
    private String sourceType;

    @ApiModelProperty(value = "数据源类型",
            example = "DATABASE",
            notes = "数据源类型")
    private DataSourceCategory dataSourceCategory;

    /**
     * Starts as an empty HashSet, so getTag returns null only after setTag(null). Because it is a
     * set, a tag id added twice is kept once. The getter returns the live set, so callers can add
     * ids directly.
     */
    @ApiModelProperty(value = "数据源标签id",
            notes = "数据源标签id")
    private Set<String> tag = new HashSet<>();

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public DataSourceCategory getDataSourceCategory() {
        return dataSourceCategory;
    }

    public void setDataSourceCategory(
            DataSourceCategory dataSourceCategory) {
        this.dataSourceCategory = dataSourceCategory;
    }

    public Set<String> getTag() {
        return tag;
    }

    public void setTag(Set<String> tag) {
        this.tag = tag;
    }
}
