/*
 * Forwards auth-manager sync callbacks for resource spaces to the resource-space sync service.
 * Creation passes the service's entity list through unchanged; deletion reduces the returned
 * entities to their ids. Account callbacks return null without calling the service.
 */
package org.gardavan.brackets.listener;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gardavan.brackets.remote.ResourceSpaceSyncService;
import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.gardavan.footstone.auth.gateway.sync.AuthMgrSyncAction;
import org.springframework.beans.factory.annotation.Autowired;

public class BracketsSyncActionAdapter implements AuthMgrSyncAction {

    @Autowired
    ResourceSpaceSyncService spaceSyncService;

    @Override
    public List<EntityObject> onCreateResourceSpace(String id, String name, Map<String, Object> context) {
        List<EntityObject> entityObjects = spaceSyncService.onCreateResourceSpace(id, name, context);
        return entityObjects;
    }

    @Override
    public List<String> onDeleteResourceSpace(String id, String name, Map<String, Object> context) {
        List<EntityObject> entityObjects = spaceSyncService.onDeleteResourceSpace(id, name, context);
        // A null or empty result from the service both yield null rather than an empty list, so
        // callers must check for null.
        if (entityObjects != null && entityObjects.size() > 0) {
            return entityObjects.stream().map(EntityObject::getId).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Accounts are not synced here, so both account callbacks report no entities.
     */
    @Override
    public List<EntityObject> onCreateAccount(String id, String name, Map<String, Object> context) {
        return null;
    }

    @Override
    public List<String> onDeleteAccount(String id, String name, Map<String, Object> context) {
        return null;
    }

}
