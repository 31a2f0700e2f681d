/*
 * Resolves the OAuth2 settings named by a connection-settings group through the auth settings
 * service. The result must be OAuth2 settings, or the cast fails with ClassCastException.
 */
package org.gardavan.brackets.ufl.gcs;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class ConfigurationUtils {
    public static OAuth2AuthSettings readConnectionSettings(GroupParameter connectionSettingsGroupParameter,
                                                            AuthSettingsService authSettingsService) {
        OAuth2AuthSettings templateAuthSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(connectionSettingsGroupParameter, authSettingsService);
        // The settings go into a new OAuth2AuthSettings built from the resolved one, so callers
        // receive a separate object from the one the service returned.
        OAuth2AuthSettings connectionSettings = new OAuth2AuthSettings(templateAuthSettings);
        return connectionSettings;
    }
}
