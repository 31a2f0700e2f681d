/*
 * Handles a DropIndexEvent by asking the event's ManageableDbSource to drop one named index of a
 * table given by catalog, schema and table name. The work runs under @Async and a BracketException
 * is only logged.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.DropIndexEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DropIndexListener implements ApplicationListener<DropIndexEvent> {

    protected static Logger logger = LoggerFactory.getLogger(DropIndexListener.class);

    public DropIndexListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(DropIndexEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            source.dropIndex(event.getCatalog(), event.getSchema(), event.getTableName(), event.getIndexName());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
