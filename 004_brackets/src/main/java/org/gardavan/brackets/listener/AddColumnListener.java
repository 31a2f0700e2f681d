/*
 * Handles an AddColumnEvent by asking the ManageableDbSource carried in the event to add the
 * event's column set within the given catalog and schema. The call is marked @Async, so when
 * Spring async support is on the publisher does not wait for it.
 */
package org.gardavan.brackets.listener;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.event.AddColumnEvent;
import org.gardavan.brackets.exception.BracketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AddColumnListener implements ApplicationListener<AddColumnEvent> {

    protected static Logger logger = LoggerFactory.getLogger(AddColumnListener.class);

    public AddColumnListener() {
    }

    @Override
    @Async
    public void onApplicationEvent(AddColumnEvent event) {
        ManageableDbSource source = event.getSource();
        try {
            source.addColumns(event.getCatalog(), event.getSchema(), event.getBracketColumnSetMetadata());
        } catch (BracketException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
