/*
 * Spring application event naming a managed database source and the catalog, schema, table and
 * column names that a column drop concerns, for listeners to read.
 */
package org.gardavan.brackets.event;

import java.util.List;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class DropColumnEvent extends ApplicationEvent {

    /**
     * Kept in a typed field so getSource can return ManageableDbSource without a cast;
     * super(source) also stores it as the event's Object source.
     */
    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * The list is stored as passed, not copied, so later changes made by the caller show through
     * to listeners.
     */
    private List<String> columns;

    public DropColumnEvent(ManageableDbSource source, String catalog, String schema, String tableName, List<String> columns) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.columns = columns;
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

    public List<String> getColumns() {
        return columns;
    }
}
