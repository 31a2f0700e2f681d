/*
 * Holds the plugin metadata of one data source: its category, the kind of data object it yields,
 * the type names it serves, and its version. It also holds the factory class name, main archive,
 * parsed element descriptors, raw XML and auth configuration text, and help documents. The
 * formatter fills it from XML and writes it back, the package reader adds the raw XML and help
 * files, and the manager indexes loaded instances by name. Identity rests only on the inherited
 * name, so two descriptors with the same name count as equal whatever else differs.
 */
package org.gardavan.brackets.ds;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.gardavan.pluginx.PluginDescriptor;

/**
 * 数据源描述
 */
public class DataSourceDescriptor extends PluginDescriptor {
    /**
     * Version kept when no non-blank dsVersion element is read; the formatter writes the version
     * back whenever it is non-null, so an export of a descriptor keeping this default carries "*".
     */
    public static final String DEFAULT_DS_VERSION = "*";
    public static final String DEFAULT_DB_ENGINE = "Default";

    // 数据源分类
    private DataSourceCategory dataSourceCategory;
    // 数据对象类型
    private DataObjectType dataObjectType;
    // 数据源支持的数据源类型
    private String[] types;
    // 数据源版本
    private String dsVersion = DEFAULT_DS_VERSION;
    // 工厂类
    private String factoryClass;
    // 主jar包名称
    private String mainArchive;
    // 元素解释器集合
    private Map<String, ElementDescriptor> elementDescriptors = new HashMap<>();
    // xml配置
    private String xmlConfiguration;
    // 认证配置内容
    private String authConfiguration;
    // 联机帮助
    private Map<String, byte[]> helps;

    /**
     * Compares only the inherited name, matching hashCode, so hash-based collections such as the
     * manager's sets treat same-named descriptors as one entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataSourceDescriptor that = (DataSourceDescriptor) o;
        return Objects.equals(getName(), that.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName());
    }

    public DataSourceCategory getDataSourceCategory() {
        return dataSourceCategory;
    }

    public void setDataSourceCategory(DataSourceCategory dataSourceCategory) {
        this.dataSourceCategory = dataSourceCategory;
    }

    public String[] getTypes() {
        return types;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public String getDsVersion() {
        return dsVersion;
    }

    public void setDsVersion(String dsVersion) {
        this.dsVersion = dsVersion;
    }

    public DataObjectType getDataObjectType() {
        return dataObjectType;
    }

    public void setDataObjectType(DataObjectType dataObjectType) {
        this.dataObjectType = dataObjectType;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public void setFactoryClass(String factoryClass) {
        this.factoryClass = factoryClass;
    }

    public Map<String, ElementDescriptor> getElementDescriptors() {
        return elementDescriptors;
    }

    public void setElementDescriptors(
            Map<String, ElementDescriptor> elementDescriptors) {
        this.elementDescriptors = elementDescriptors;
    }

    public String getMainArchive() {
        return mainArchive;
    }

    public void setMainArchive(String mainArchive) {
        this.mainArchive = mainArchive;
    }

    public String getXmlConfiguration() {
        return xmlConfiguration;
    }

    public void setXmlConfiguration(String xmlConfiguration) {
        this.xmlConfiguration = xmlConfiguration;
    }

    public String getAuthConfiguration() {
        return authConfiguration;
    }

    public void setAuthConfiguration(String authConfiguration) {
        this.authConfiguration = authConfiguration;
    }

    public Map<String, byte[]> getHelps() {
        return helps;
    }

    public void setHelps(Map<String, byte[]> helps) {
        this.helps = helps;
    }
}
