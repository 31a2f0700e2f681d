/*
 * Carries the settings a data source is opened with. Its category is an enum, while its type and
 * name are plain strings.
 */
package org.gardavan.brackets.ds;

import java.io.Serializable;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * The settings a data source is opened with: its category, type, name and XML configuration.
 */
public class DataSourceConnectionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Uses the same DataSourceCategory enum that BracketSource persists by constant name.
     */
    private DataSourceCategory dataSourceCategory;

    private String type;

    private String name;

    /**
     * Holds the configuration parameters. When it is non-null, it must itself be serializable, or
     * Java serialization of this object fails.
     */
    private GroupParameter groupParameter;

    public DataSourceCategory getDataSourceCategory() {
        return dataSourceCategory;
    }

    public void setDataSourceCategory(DataSourceCategory dataSourceCategory) {
        this.dataSourceCategory = dataSourceCategory;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupParameter getGroupParameter() {
        return groupParameter;
    }

    public void setGroupParameter(GroupParameter groupParameter) {
        this.groupParameter = groupParameter;
    }
}
