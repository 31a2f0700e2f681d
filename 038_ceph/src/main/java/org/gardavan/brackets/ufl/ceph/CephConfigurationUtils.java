/*
 * Builds CephConnectionSettings from a group parameter. The OAuth2 settings resolved through the
 * auth settings service are copied into a new settings object, and the value of the "endpoint"
 * parameter is stored as its region.
 */
package org.gardavan.brackets.ufl.ceph;

import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

/**
 * 说明： Ceph配置工具<br>
 */
public class CephConfigurationUtils extends ConnectionSettingsUtils
{
    /**
     * Region
     */
    public static final String S3_REGION = "region";

    public static final String S3_ENDPOINT = "endpoint";

    public static CephConnectionSettings readConnectionSettings(
            GroupParameter groupParameter, AuthSettingsService authSettingsService)
    {
        // The resolved settings must be OAuth2AuthSettings, or the cast throws ClassCastException;
        // CephFileSystem later uses the stored region as the S3 endpoint.
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        CephConnectionSettings cephConnectionSettings = new CephConnectionSettings(
                authSettings);
        cephConnectionSettings
        		.setRegion(groupParameter.getParameterValue(S3_ENDPOINT));
        return cephConnectionSettings;
    }
}
