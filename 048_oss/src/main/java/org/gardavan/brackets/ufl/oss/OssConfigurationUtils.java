/*
 * Builds OSS connection settings from a configuration group. The group's auth settings are looked
 * up through the auth service and copied into a new OssConnectionSettings, and the group's
 * "endpoint" parameter is added on top. OssFileSystem calls this while reading its parameters.
 */
package org.gardavan.brackets.ufl.oss;

import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class OssConfigurationUtils extends ConnectionSettingsUtils
{
    public static final String OSS_ENDPOINT = "endpoint";
    
    public static OssConnectionSettings readConnectionSettings(
            GroupParameter groupParameter,
            AuthSettingsService authSettingsService)
    {
        // The cast requires the resolved auth settings to be OAuth2; any other type fails with
        // ClassCastException.
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        OssConnectionSettings ossConnectionSettings = new OssConnectionSettings(
                authSettings);
        ossConnectionSettings.setEndpoint(groupParameter
                .getParameterValue(OSS_ENDPOINT));
        return ossConnectionSettings;
    }
}
