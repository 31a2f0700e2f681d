/*
 * Spring application event asking listeners to drop the primary key of one table. Unlike the
 * foreign-key events it carries no key name, only the catalog, schema and table name.
 */
package org.gardavan.brackets.event;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class DropPrimaryKeyEvent  extends ApplicationEvent {

    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * A null source makes super throw IllegalArgumentException before any field is set.
     */
    public DropPrimaryKeyEvent(ManageableDbSource source, String catalog, String schema, String tableName) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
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

}
