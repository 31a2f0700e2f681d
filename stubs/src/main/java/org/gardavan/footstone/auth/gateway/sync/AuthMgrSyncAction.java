// Stand-in for the maker's footstone gateway library: hooks run when the auth manager creates or deletes a space or account.
package org.gardavan.footstone.auth.gateway.sync;

import java.util.List;
import java.util.Map;

import org.gardavan.footstone.auth.gateway.common.EntityObject;

public interface AuthMgrSyncAction {
    List<EntityObject> onCreateResourceSpace(String id, String name, Map<String, Object> context);

    List<String> onDeleteResourceSpace(String id, String name, Map<String, Object> context);

    List<EntityObject> onCreateAccount(String id, String name, Map<String, Object> context);

    List<String> onDeleteAccount(String id, String name, Map<String, Object> context);
}
