/*
 * Builds MinIO connection settings from a configuration group. The group's auth settings come from
 * the auth service and are cast to OAuth2 settings, then copied into a MinIOConnectionSettings
 * whose region is filled afterwards.
 */
package org.gardavan.brackets.ufl.minio;

import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class MinIOConfigurationUtils
        extends ConnectionSettingsUtils {
    /**
     * Names of parameters read from the connection group.
     */
    public static final String S3_REGION = "region";
    public static final String S3_ENDPOINT = "endpoint";

    public static MinIOConnectionSettings readConnectionSettings(
            GroupParameter groupParameter,
            AuthSettingsService authSettingsService) {
        // The cast throws ClassCastException when the service returns auth settings of any other
        // type.
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
                .getAuthSettings(groupParameter, authSettingsService);
        MinIOConnectionSettings minIOConnectionSettings = new MinIOConnectionSettings(
                authSettings);
        // The region field takes the value of the parameter named by S3_ENDPOINT. MinIOFileSystem
        // later passes it as the client endpoint and puts it in its URI.
        minIOConnectionSettings.setRegion(groupParameter.getParameterValue(S3_ENDPOINT));
        return minIOConnectionSettings;
    }
}
