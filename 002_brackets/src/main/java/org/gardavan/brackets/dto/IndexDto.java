/*
 * Describes a table index: its name, type and method, the field names it covers, and the catalog,
 * schema and table it belongs to. It matches IndexEntity, except that the covered names are called
 * field here and start as an empty list.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String method;
    /**
     * Starts as an empty ArrayList, so fields can be appended through getField. IndexEntity's
     * columns list starts as null instead.
     */
    private List<String> field = new ArrayList<>();
    /**
     * Catalog, schema and table name together locate the indexed table, and any of them may be
     * null.
     */
    private String catalog;
    private String schema;
    private String tableName;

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

    public List<String> getField() {
        return field;
    }

    public void setField(List<String> field) {
        this.field = field;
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
}
