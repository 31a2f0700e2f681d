// Stand-in for the maker's footstone gateway client (here an interface, not a Feign client).
package org.gardavan.footstone.auth.client;

import org.gardavan.footstone.auth.gateway.common.EntityObject;

public interface GatewaySynchronizeService {

    void createEntity(EntityObject entityObject);

    void deleteEntity(EntityObject entityObject);
}
