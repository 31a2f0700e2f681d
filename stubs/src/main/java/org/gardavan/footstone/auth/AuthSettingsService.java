// Stand-in for the maker's footstone auth library: looks up credentials kept by name.
package org.gardavan.footstone.auth;

public interface AuthSettingsService {
    AuthSettings getSettings(String name);

    void addSettings(String name, AuthSettings authSettings);
}
