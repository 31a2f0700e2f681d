/*
 * Spring application event asking listeners to drop a foreign key, named by foreignKeyName, from a
 * table in the given catalog and schema of a managed database source.
 */
package org.gardavan.brackets.event;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class DropForeignKeyEvent  extends ApplicationEvent {

    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    private String foreignKeyName;

    /**
     * Catalog comes before schema in the arguments. A null source makes super throw
     * IllegalArgumentException.
     */
    public DropForeignKeyEvent(ManageableDbSource source, String catalog, String schema, String tableName, String foreignKeyName) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.foreignKeyName = foreignKeyName;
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

    public String getForeignKeyName() {
        return foreignKeyName;
    }
}
