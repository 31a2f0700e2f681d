/*
 * Fetches the auth settings that a group parameter refers to, through AuthSettingsServiceUtils,
 * and casts them to OAuth2AuthSettings. CosFileSystem takes its credential keys and region from
 * these settings. Settings of any other type make the cast throw ClassCastException.
 */
package org.gardavan.brackets.ufl.cos;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class CosConfigurationUtils
{

    public static OAuth2AuthSettings readConnectionSettings(
            GroupParameter groupParameter,
            AuthSettingsService authSettingsService)
    {
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        return authSettings;
    }

}
