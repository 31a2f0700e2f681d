// Stand-in for the footstone account service: keeps account resources and credentials by name, in memory.
package org.gardavan.footstone.auth.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.AccountResDescDto;

public class LocalAuthSettingClientService implements AuthSettingClientService {

    private final Map<String, AccountResDescDto> resources = new ConcurrentHashMap<>();

    private final Map<String, AuthSettings> settings = new ConcurrentHashMap<>();

    @Override
    public AuthSettings getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public void deleteAuthSetting(String name) {
        resources.remove(name);
        settings.remove(name);
    }

    @Override
    public void synchronizeAuthSetting(AccountResDescDto accountResDescDto) {
        resources.put(accountResDescDto.getName(), accountResDescDto);
    }
}
