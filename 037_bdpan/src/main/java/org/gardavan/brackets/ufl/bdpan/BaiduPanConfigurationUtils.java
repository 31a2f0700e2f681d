/*
 * Builds BaiduPanConnectionSettings from a configuration group. The auth settings are looked up
 * through AuthSettingsServiceUtils with the given service, cast to OAuth2AuthSettings and passed
 * to the copying constructor.
 */
package org.gardavan.brackets.ufl.bdpan;

import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

public class BaiduPanConfigurationUtils extends ConnectionSettingsUtils {

	public static BaiduPanConnectionSettings readConnectionSettings(GroupParameter groupParameter, AuthSettingsService authSettingsService) {
		// The cast fails with ClassCastException if the lookup yields a non-OAuth2 settings
		// object.
		OAuth2AuthSettings authSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils.getAuthSettings(groupParameter, authSettingsService);
		BaiduPanConnectionSettings connectionSettings = new BaiduPanConnectionSettings(authSettings);
		return connectionSettings;
	}

}
