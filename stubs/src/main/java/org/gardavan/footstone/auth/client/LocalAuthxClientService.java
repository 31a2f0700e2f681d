// Stand-in for the footstone permission service: every user holds every operation on every resource.
package org.gardavan.footstone.auth.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;
import org.gardavan.footstone.auth.gateway.common.ResourcePermission;

public class LocalAuthxClientService implements AuthxClientService {

    public static final List<String> OPERATIONS = Arrays.asList("read", "create", "update", "delete");

    /** One permission with all operations for each uri of the items (items with no uri have no permission). */
    @Override
    public List<AuthxManagerResourceDto> filter(String token, String resourceSpace, String type, String client,
            List<? extends AuthxManagerResourceDto> items) {
        Set<String> uris = new LinkedHashSet<>();
        for (AuthxManagerResourceDto item : items) {
            if (item.getUri() != null) {
                uris.add(item.getUri());
            }
        }
        List<AuthxManagerResourceDto> permissions = new ArrayList<>();
        for (String uri : uris) {
            AuthxManagerResourceDto permission = new AuthxManagerResourceDto();
            permission.setUri(uri);
            permission.setOperations(new ArrayList<>(OPERATIONS));
            permissions.add(permission);
        }
        return permissions;
    }

    @Override
    public List<ResourcePermission> permission(String token, String resourceSpace, String client, String type) {
        List<ResourcePermission> permissions = new ArrayList<>();
        permissions.add(new ResourcePermission("/", new ArrayList<>(OPERATIONS)));
        return permissions;
    }
}
