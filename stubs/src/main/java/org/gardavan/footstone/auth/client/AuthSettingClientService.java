// Stand-in for the maker's footstone account client (here an interface, not a Feign client).
package org.gardavan.footstone.auth.client;

import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.AccountResDescDto;

public interface AuthSettingClientService {

    AuthSettings getSetting(String name);

    void deleteAuthSetting(String name);

    void synchronizeAuthSetting(AccountResDescDto accountResDescDto);
}
