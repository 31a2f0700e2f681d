/*
 * Spring application event naming one index of a table in a managed database source, with its
 * catalog and schema, for listeners that react to an index drop.
 */
package org.gardavan.brackets.event;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class DropIndexEvent extends ApplicationEvent {

    /**
     * Typed copy of the base class's source; the getSource override narrows the return type to
     * ManageableDbSource.
     */
    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * A single index name, where DropColumnEvent carries a list of columns.
     */
    private String indexName;

    public DropIndexEvent(ManageableDbSource source, String catalog, String schema, String tableName, String indexName) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.indexName = indexName;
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

    public String getIndexName() {
        return indexName;
    }
}
