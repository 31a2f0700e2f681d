/*
 * Handles a DropForeignKeyEvent by asking the event's ManageableDbSource to drop one foreign key,
 * identified by catalog, schema, table name and key name. The handler is @Async, so the publisher
 * does not wait when async support is on.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.DropForeignKeyEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DropForeignKeyListener implements ApplicationListener<DropForeignKeyEvent> {

    protected static Logger logger = LoggerFactory.getLogger(DropForeignKeyListener.class);

    public DropForeignKeyListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(DropForeignKeyEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            source.dropForeignKey(event.getCatalog(), event.getSchema(), event.getTableName(), event.getForeignKeyName());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
