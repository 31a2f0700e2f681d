/*
 * Lists the channels of a stored stream service source. getChannels loads the BracketSource by id,
 * opens it through the inherited openSource, and returns the children of the resulting stream
 * source. The class-level annotation runs every public method in a transaction that rolls back on
 * any Exception.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.service.SteamServiceSourceService;
import org.gardavan.brackets.ss.AbstractStreamServiceSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SteamServiceSourceServiceImpl extends BaseBracketSourceManager
        implements SteamServiceSourceService {

    public SteamServiceSourceServiceImpl() {
        // Sets the inherited clazz field to BracketSource when the service is constructed.
        this.clazz = BracketSource.class;
    }

    @Override
    public List<DataObject> getChannels(String id) throws IOException {
        // Optional.get throws NoSuchElementException when no source has this id.
        BracketSource bracketSource = bracketSourceRepository.findById(id)
                .get();
        // The opened source must be an AbstractStreamServiceSource; any other kind fails here with
        // ClassCastException.
        AbstractStreamServiceSource steamSource = (AbstractStreamServiceSource) this
                .openSource(bracketSource);
        List<DataObject> dataObjects = steamSource.getChildren();
        return dataObjects;
    }
}
