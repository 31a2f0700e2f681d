/*
 * Spring application event announcing that a set of columns is to be added to a managed database
 * source. It carries the catalog, the schema and the column-set metadata to listeners.
 */
package org.gardavan.brackets.event;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.springframework.context.ApplicationEvent;

public class AddColumnEvent extends ApplicationEvent {

    /**
     * Kept with the narrower type so getSource can return ManageableDbSource without a cast.
     * Passing a null source makes super throw IllegalArgumentException.
     */
    private ManageableDbSource source;

    private String schema;

    private String catalog;

    private BracketColumnSetMetadata bracketColumnSetMetadata;

    public AddColumnEvent(ManageableDbSource source, String catalog, String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
        super(source);
        this.catalog = catalog;
        this.source = source;
        this.schema = schema;
        this.bracketColumnSetMetadata = bracketColumnSetMetadata;
    }

    @Override
    public ManageableDbSource getSource() {
        return source;
    }

    public String getSchema() {
        return schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public BracketColumnSetMetadata getBracketColumnSetMetadata() {
        return bracketColumnSetMetadata;
    }
}
