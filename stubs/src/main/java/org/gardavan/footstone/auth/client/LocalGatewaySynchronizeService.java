// Stand-in for the footstone gateway: accepts the synchronized entities and logs them.
package org.gardavan.footstone.auth.client;

import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalGatewaySynchronizeService implements GatewaySynchronizeService {

    private static final Logger logger = LoggerFactory.getLogger(LocalGatewaySynchronizeService.class);

    @Override
    public void createEntity(EntityObject entityObject) {
        logger.info("gateway: entity {} created", entityObject.getId());
    }

    @Override
    public void deleteEntity(EntityObject entityObject) {
        logger.info("gateway: entity {} deleted", entityObject.getName());
    }
}
