/*
 * Request and response bean for one configured data source, carrying how to reach it, what kind it
 * is, its detailed settings and descriptive labels. Jackson binds it from JSON and ignores unknown
 * fields. Swagger annotations supply the documented examples and the required flags.
 */
package org.gardavan.brackets.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.em.DataSourceType;

@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class BracketSourceVo {

	private static final long serialVersionUID = 1L;
	@ApiModelProperty("数据源编号")
	private String id;
	
	@ApiModelProperty(value = "数据源名称",required = true,example = "DATABASE数据源",notes = "唯一")
	private String name;
	
	@ApiModelProperty(value = "数据源别名",example = "hdfs",notes = "")
	private String alias;
	
	@ApiModelProperty(value = "数据源uri",example = "jdbc:mysql://localhost:3306/brackets?characterEncoding=UTF8&useSSL=false",notes = "")
	private String uri;

	@ApiModelProperty(value = "数据源类型",example = "FILESYSTEM",dataType = "org.gardavan.brackets.ds.DataSourceCategory")
	private DataSourceCategory dataSourceCategory;
	
	/**
	 * With Jackson's default enum handling this is read and written as the constant name, for
	 * example "MYSQL".
	 */
	@ApiModelProperty(value = "数据库类型",required = true)
	private DataSourceType sourceType;
	
	/**
	 * Starts as "DEFAULT", so JSON that omits connType keeps that value. An explicit JSON null
	 * still reaches the setter and replaces it with null.
	 */
	@ApiModelProperty(value = "连接方式",example = "DEFAULT",notes = "同一种数据库可能有不同配置类型，决定了jsonProperties的取值")
	private String connType = "DEFAULT";
	
	/**
	 * Held as unparsed text, so JSON input must supply it as a string value, not as a nested
	 * object.
	 */
	@ApiModelProperty(value = "参数详细配置")
	private String jsonProperties;
	
	@ApiModelProperty(value = "描述",example = "描述",notes = "描述")
	private String note;
	/**
	 * The list is stored and returned by reference, without copying.
	 */
	@ApiModelProperty("标签")
	private List<String> tags;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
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


	public DataSourceCategory getDataSourceCategory() {
		return dataSourceCategory;
	}

	public void setDataSourceCategory(DataSourceCategory dataSourceCategory) {
		this.dataSourceCategory = dataSourceCategory;
	}

	public DataSourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(DataSourceType sourceType) {
		this.sourceType = sourceType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public String getJsonProperties() {
		return jsonProperties;
	}

	public void setJsonProperties(String jsonProperties) {
		this.jsonProperties = jsonProperties;
	}

	

	
}
