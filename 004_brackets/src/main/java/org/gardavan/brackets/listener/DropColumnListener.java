/*
 * Handles a DropColumnEvent by asking the event's ManageableDbSource to drop the listed columns
 * from one table, named by catalog, schema and table name. It runs under @Async, and a
 * BracketException is logged instead of being rethrown.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.DropColumnEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DropColumnListener implements ApplicationListener<DropColumnEvent> {

    protected static Logger logger = LoggerFactory.getLogger(DropColumnListener.class);

    public DropColumnListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(DropColumnEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            // The columns go to dropColumns exactly as the event holds them; no check happens
            // here, including for an empty list.
            source.dropColumns(event.getCatalog(), event.getSchema(), event.getTableName(), event.getColumns());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
