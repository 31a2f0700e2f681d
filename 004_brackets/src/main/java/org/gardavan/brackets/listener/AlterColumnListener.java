/*
 * Handles an AlterColumnEvent by asking the event's ManageableDbSource to alter the listed columns
 * of one table, named by catalog, schema and table name. The handler is @Async and reports a
 * BracketException only through the log.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.AlterColumnEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AlterColumnListener implements ApplicationListener<AlterColumnEvent> {

    protected static Logger logger = LoggerFactory.getLogger(AlterColumnListener.class);

    public AlterColumnListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(AlterColumnEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            // The event's columns go to alterColumns unchanged; this listener neither filters nor
            // validates them.
            source.alterColumns(event.getCatalog(), event.getSchema(), event.getTableName(), event.getColumns());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
