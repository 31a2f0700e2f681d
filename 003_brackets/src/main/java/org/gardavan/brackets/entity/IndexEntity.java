/*
 * Holds an index as read from a table: its name, type and method, the catalog, schema and table it
 * sits on, and the covered column names. It matches IndexDto field for field, except that the
 * column list is called columns here.
 */
package org.gardavan.brackets.entity;

import java.io.Serializable;
import java.util.List;

public class IndexEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String type;

    private String method;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * Null until set, unlike IndexDto's list, so code that reads it must check for null before
     * iterating.
     */
    private List<String> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
