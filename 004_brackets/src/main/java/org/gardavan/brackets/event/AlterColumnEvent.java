/*
 * Spring application event asking listeners to alter columns of one table in a managed database
 * source, with the new definitions given as column metadata.
 */
package org.gardavan.brackets.event;

import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class AlterColumnEvent extends ApplicationEvent {

    private ManageableDbSource source;

    private String catalog;

    private String schema;

    private String tableName;

    /**
     * Kept as the caller's list, so changes made to it after publishing are visible to listeners.
     */
    private List<BracketColumnMetadata> columns;


    public AlterColumnEvent(ManageableDbSource source, String catalog, String schema, String tableName, List<BracketColumnMetadata> columns) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.tableName = tableName;
        this.columns = columns;
    }

    /**
     * Returns the same object passed to super, typed as ManageableDbSource.
     */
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

    public List<BracketColumnMetadata> getColumns() {
        return columns;
    }
}
