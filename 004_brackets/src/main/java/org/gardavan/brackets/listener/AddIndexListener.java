/*
 * Handles an AddIndexEvent by building an IndexEntity from the event and asking the event's
 * ManageableDbSource to create that index. The handler is @Async, and a BracketException is logged
 * rather than passed on.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.event.AddIndexEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AddIndexListener implements ApplicationListener<AddIndexEvent> {

    protected static Logger logger = LoggerFactory.getLogger(AddIndexListener.class);

    public AddIndexListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(AddIndexEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            // Copies location (catalog, schema, table), the index type, method and name, and the
            // column list from the event without checks, so whatever the event holds goes to
            // addIndex as is.
            IndexEntity indexEntity = new IndexEntity();
            indexEntity.setCatalog(event.getCatalog());
            indexEntity.setSchema(event.getSchema());
            indexEntity.setTableName(event.getTableName());
            indexEntity.setType(event.getIndexType());
            indexEntity.setMethod(event.getIndexMethod());
            indexEntity.setName(event.getIndexName());
            indexEntity.setColumns(event.getColumns());
            source.addIndex(indexEntity);
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
