/*
 * Spring application event describing an index to create on a table of a managed database source,
 * giving its type, method, name and column list.
 */
package org.gardavan.brackets.event;

import java.util.List;

import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class AddIndexEvent  extends ApplicationEvent {
    private ManageableDbSource source;
    private String catalog;
    private String schema;
    private String tableName;
    private String indexType;

    private String indexMethod;
    private String indexName;

    /**
     * Stored as the caller's list, so later changes to it are visible to listeners.
     */
    private List<String> columns;

    /**
     * Arguments go catalog, schema, table, then indexType, indexMethod, indexName. All of these
     * are strings, so swapping two of them is not caught at compile time.
     */
    public AddIndexEvent(ManageableDbSource source, String catalog, String schema, String tableName, String indexType, String indexMethod, String indexName, List<String> columns) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.indexType = indexType;
        this.indexName = indexName;
        this.columns = columns;
        this.indexMethod = indexMethod;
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

    public String getIndexType() {
        return indexType;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getIndexMethod() {
        return indexMethod;
    }
}
