// Stand-in for the maker's footstone permission client (here an interface, not a Feign client).
package org.gardavan.footstone.auth.client;

import java.util.List;

import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;
import org.gardavan.footstone.auth.gateway.common.ResourcePermission;

public interface AuthxClientService {

    /** The permissions (uri and operations) of the user on the given resources. */
    List<AuthxManagerResourceDto> filter(String token, String resourceSpace, String type, String client,
            List<? extends AuthxManagerResourceDto> items);

    /** The permissions of the user on the resources of a type. */
    List<ResourcePermission> permission(String token, String resourceSpace, String client, String type);
}
