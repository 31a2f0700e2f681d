/*
 * Handles an AddForeignKeyEvent by copying its fields into a new RestraintEntity and passing that
 * entity to the event's ManageableDbSource to create the key. Under @Async the work can run apart
 * from the publishing thread, and a BracketException is only logged.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.event.AddForeignKeyEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AddForeignKeyListener implements ApplicationListener<AddForeignKeyEvent> {

    protected static Logger logger = LoggerFactory.getLogger(AddForeignKeyListener.class);

    public AddForeignKeyListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(AddForeignKeyEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            // Both sides of the key come straight from the event: local catalog, schema, table and
            // column, then the referenced schema, table and column, then the on-delete and
            // on-update actions. Nothing is checked, so null fields reach addForeignKey unchanged.
            RestraintEntity restraintEntity = new RestraintEntity();
            restraintEntity.setCatalog(event.getCatalog());
            restraintEntity.setSchema(event.getSchema());
            restraintEntity.setTable(event.getTableName());
            restraintEntity.setColumn(event.getColumn());
            restraintEntity.setForeignSchema(event.getForeignSchema());
            restraintEntity.setForeignTable(event.getForeignTableName());
            restraintEntity.setForeignColumn(event.getForeignColumn());
            restraintEntity.setOnDelete(event.getOnDelete());
            restraintEntity.setOnUpdate(event.getOnUpdate());
            source.addForeignKey(restraintEntity);
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
