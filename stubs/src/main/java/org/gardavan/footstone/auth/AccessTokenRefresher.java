// Stand-in for the maker's footstone auth library: renews the access token of expiring credentials.
package org.gardavan.footstone.auth;

import java.util.Map;

public interface AccessTokenRefresher {
    AuthSettings refresh(AuthSettings authSettings, Map<String, Object> accountContext);
}
