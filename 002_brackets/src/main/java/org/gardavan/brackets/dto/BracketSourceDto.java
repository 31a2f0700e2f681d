/*
 * Swagger- and Jackson-annotated bean for a data source. It carries an id, name, alias, base
 * directory, category, source type, XML and JSON configuration, note, tags, uri, encryption flag
 * and group. Fields inherited from AuthxManagerResourceDto travel with it. With ignoreUnknown =
 * true, JSON that has extra keys binds without an error. The position values only order properties
 * in the Swagger model.
 */
package org.gardavan.brackets.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;

@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class BracketSourceDto extends AuthxManagerResourceDto {
    /**
     * Fixed explicitly so Java serialization uses this version number instead of one computed from
     * the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The annotation notes say the backend generates this id; this class neither generates nor
     * checks it.
     */
    @ApiModelProperty(value = "数据源编号",
            notes = "数据源的唯一标识，由后台生成",
            position = 0)
    private String id;

    /**
     * required = true and the uniqueness note only describe the property in the Swagger model;
     * nothing here validates or enforces them.
     */
    @ApiModelProperty(value = "broker名称",
            required = true,
            example = "DATABASE数据源",
            notes = "唯一",
            position = 1)
    private String name;

    @ApiModelProperty(value = "数据源别名",
            example = "hdfs", position = 2)
    private String alias;

    @ApiModelProperty(value = "文件系统基础路径", position = 3)
    private String baseDir;

    /**
     * dataType names the enum class explicitly for Swagger, because the field is an enum rather
     * than a plain string.
     */
    @ApiModelProperty(value = "数据源类型",
            example = "FILESYSTEM",
            dataType = "org.gardavan.brackets.ds.DataSourceCategory",
            position = 9)
    private DataSourceCategory sourceCategory;
    /**
     * Unlike sourceCategory, this is a free String, so any value is accepted here.
     */
    @ApiModelProperty(value = "数据库类型",
            required = true,
            position = 10)
    private String sourceType;
    @ApiModelProperty(value = "数据源xml描述", position = 12)
    private String xmlConfiguration;
    @ApiModelProperty("参数详细配置")
    private String jsonProperties;
    @ApiModelProperty(value = "描述",
            example = "描述",
            notes = "描述")
    private String note;
    @ApiModelProperty("标签")
    private String tags;
    @ApiModelProperty(value = "数据源uri", example = "/xxx",position = 8)
    private String uri;

    /**
     * A primitive boolean, so it defaults to false, and a JSON body that omits it leaves it false.
     * Jackson exposes it as "encrypt" through isEncrypt and setEncrypt.
     */
    @ApiModelProperty(value = "密码是否加密",position = 10)
    private boolean encrypt;

    /**
     * Has no Swagger annotation, so it is not described in the model; it is null until setGroup is
     * called.
     */
    private GroupDto group;

    private String type;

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

    public DataSourceCategory getSourceCategory() {
        return sourceCategory;
    }

    public void setSourceCategory(
            DataSourceCategory sourceCategory) {
        this.sourceCategory = sourceCategory;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getJsonProperties() {
        return jsonProperties;
    }

    public void setJsonProperties(String jsonProperties) {
        this.jsonProperties = jsonProperties;
    }

    public String getXmlConfiguration() {
        return xmlConfiguration;
    }

    public void setXmlConfiguration(String xmlConfiguration) {
        this.xmlConfiguration = xmlConfiguration;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public GroupDto getGroup() {
        return group;
    }

    public void setGroup(GroupDto group) {
        this.group = group;
    }
}
