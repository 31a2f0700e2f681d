/*
 * Serializable description of one foreign key. It holds the key name, the owning table and its
 * columns, the referenced database, table and columns, and the update and delete actions. Each
 * property carries a Swagger description, and the accessors only store and return values.
 */
package org.gardavan.brackets.dto;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 外键
 */
public class ForeignKeyDto implements Serializable {
    @ApiModelProperty("外键名")
    private String name;
    @ApiModelProperty("表名")
    private String tableName;
    /**
     * column and foreignTableColumn have no default and stay null until set. Nothing here checks
     * that the two lists have the same length.
     */
    @ApiModelProperty("字段")
    private List<String> column;
    @ApiModelProperty("参考数据库")
    private String foreignDb;
    @ApiModelProperty("参考表")
    private String foreignTable;
    @ApiModelProperty("参考字段")
    private List<String> foreignTableColumn;
    /**
     * onUpdate and onDelete start as empty Strings rather than null. String methods can therefore
     * be called on their getters' results without a null check, until a setter stores null.
     */
    @ApiModelProperty("更新时")
    private String onUpdate = "";
    @ApiModelProperty("删除时")
    private String onDelete = "";

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(String foreignTable) {
        this.foreignTable = foreignTable;
    }

    public void setColumn(List<String> column) {
        this.column = column;
    }

    public List<String> getForeignTableColumn() {
        return foreignTableColumn;
    }

    public void setForeignTableColumn(List<String> foreignTableColumn) {
        this.foreignTableColumn = foreignTableColumn;
    }

    public String getForeignDb() {
        return foreignDb;
    }

    public void setForeignDb(String foreignDb) {
        this.foreignDb = foreignDb;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this key's
     * columns.
     */
    public List<String> getColumn() {
        return column;
    }
}
