/*
 * Handles a DropPrimaryKeyEvent by asking the event's ManageableDbSource to drop the primary key
 * of one table, named by catalog, schema and table name; no key name is passed. The handler is
 * @Async and logs a BracketException.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.DropPrimaryKeyEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DropPrimaryKeyListener implements ApplicationListener<DropPrimaryKeyEvent> {

    protected static Logger logger = LoggerFactory.getLogger(DropPrimaryKeyListener.class);

    public DropPrimaryKeyListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(DropPrimaryKeyEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            source.dropPrimaryKey(event.getCatalog(), event.getSchema(), event.getTableName());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
