/*
 * Spring application event describing a foreign key to add. It names the referencing table and
 * columns within a catalog and schema, the referenced schema, table and columns, and the ON DELETE
 * and ON UPDATE actions as strings. It only carries these values, and listeners act on them.
 */
package org.gardavan.brackets.event;

import java.util.List;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class AddForeignKeyEvent  extends ApplicationEvent {

    /**
     * Holds the event source again with its concrete type for the covariant getSource override. A
     * null source fails in super with IllegalArgumentException.
     */
    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * The list is stored as passed, so later changes the caller makes to it show through
     * getColumn. The same holds for foreignColumn.
     */
    private List<String> column;

    private String foreignSchema;

    private String foreignTableName;

    private List<String> foreignColumn;

    private String onDelete;

    private String onUpdate;

    public AddForeignKeyEvent(ManageableDbSource source, String catalog, String schema, String tableName, List<String> column, String foreignSchema, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.column = column;
        this.foreignSchema = foreignSchema;
        this.foreignTableName = foreignTableName;
        this.foreignColumn = foreignColumn;
        this.onDelete = onDelete;
        this.onUpdate = onUpdate;
    }

    @Override
    public ManageableDbSource getSource() {
        return source;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getForeignSchema() {
        return foreignSchema;
    }

    public String getForeignTableName() {
        return foreignTableName;
    }

    public String getOnDelete() {
        return onDelete;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public List<String> getColumn() {
        return column;
    }

    public List<String> getForeignColumn() {
        return foreignColumn;
    }
}
