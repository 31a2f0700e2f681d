/*
 * Handles an AddPrimaryKeyEvent by passing the event's catalog, schema, table name and column list
 * to the event's ManageableDbSource to add a primary key. The work is @Async, so the publisher
 * does not wait for it when async support is enabled.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.AddPrimaryKeyEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AddPrimaryKeyListener implements ApplicationListener<AddPrimaryKeyEvent> {

    protected static Logger logger = LoggerFactory.getLogger(AddPrimaryKeyListener.class);

    public AddPrimaryKeyListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(AddPrimaryKeyEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            source.addPrimaryKey(event.getCatalog(), event.getSchema(), event.getTableName(), event.getColumns());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
