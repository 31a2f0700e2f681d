/*
 * Serialisable bean describing a data source: its identity, names, version strings, group, type
 * labels, category, data object type, and a map of element descriptors. Jackson fills it through
 * the setters and, because of ignoreUnknown, skips JSON fields that have no matching property
 * instead of failing. The Swagger annotations only document the fields for the API model.
 */
package org.gardavan.brackets.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataSourceCategory;

@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class BracketSourceDescriptorVo implements Serializable {

	/**
	 * Pinned to 1 so that Java deserialization accepts streams written before later compatible
	 * edits to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	@ApiModelProperty("数据源名称")
	private String name;
	@ApiModelProperty("数据源别名")
	private String alias;
	@ApiModelProperty("数据源版本")
	private String dsVersion;
	@ApiModelProperty("分组")
	private String group;
	@ApiModelProperty("版本")
	private String version;
	/**
	 * The array is stored and returned as is, so the caller and this bean share the same array.
	 */
	@ApiModelProperty("数据源分类")
	private String[] types;
	@ApiModelProperty("数据源类别")
	private DataSourceCategory dataSourceCategory;
	@ApiModelProperty("数据类型")
	private DataObjectType dataObjectType;
	/**
	 * The map is held and returned by reference, so changes made through the getter's result
	 * change this bean.
	 */
	@ApiModelProperty("数据源配置")
	private Map<String, ElementDescriptorVo> elementDescriptors;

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

	public String getDsVersion() {
		return dsVersion;
	}

	public void setDsVersion(String dsVersion) {
		this.dsVersion = dsVersion;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}

	public DataSourceCategory getDataSourceCategory() {
		return dataSourceCategory;
	}

	public void setDataSourceCategory(DataSourceCategory dataSourceCategory) {
		this.dataSourceCategory = dataSourceCategory;
	}

	public DataObjectType getDataObjectType() {
		return dataObjectType;
	}

	public void setDataObjectType(DataObjectType dataObjectType) {
		this.dataObjectType = dataObjectType;
	}

	public Map<String, ElementDescriptorVo> getElementDescriptors() {
		return elementDescriptors;
	}

	public void setElementDescriptors(
			Map<String, ElementDescriptorVo> elementDescriptors) {
		this.elementDescriptors = elementDescriptors;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
