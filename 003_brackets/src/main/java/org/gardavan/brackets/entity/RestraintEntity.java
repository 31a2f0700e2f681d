/*
 * Describes a foreign-key style constraint: the constraining columns on one table, the referenced
 * columns on another table, and the actions taken on update and on delete. All values are plain
 * strings or string lists set by callers, with no logic in between.
 */
package org.gardavan.brackets.entity;

import java.io.Serializable;
import java.util.List;

public class RestraintEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String catalog;

    private String schema;

    private String table;

    /**
     * Local columns and referenced columns sit in two separate lists; nothing here checks that
     * they have the same length or order.
     */
    private List<String> column;

    /**
     * The referenced side has a schema and a table but no catalog field of its own.
     */
    private String foreignSchema;

    private String foreignTable;

    private List<String> foreignColumn;

    /**
     * The update and delete actions are free text, and no set of allowed values is enforced here.
     */
    private String onUpdate;

    private String onDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public List<String> getColumn() {
        return column;
    }

    public void setColumn(List<String> column) {
        this.column = column;
    }

    public String getForeignSchema() {
        return foreignSchema;
    }

    public void setForeignSchema(String foreignSchema) {
        this.foreignSchema = foreignSchema;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(String foreignTable) {
        this.foreignTable = foreignTable;
    }

    public List<String> getForeignColumn() {
        return foreignColumn;
    }

    public void setForeignColumn(List<String> foreignColumn) {
        this.foreignColumn = foreignColumn;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public void setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
    }

    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }
}
