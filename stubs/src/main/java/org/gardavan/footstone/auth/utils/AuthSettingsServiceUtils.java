// Stand-in for the maker's footstone auth library: credentials of a configuration, by reference or written inline.
package org.gardavan.footstone.auth.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.util.encrypt.AesSecurity;

public abstract class AuthSettingsServiceUtils {
    /** The name of credentials kept by the auth settings service. */
    public static final String PARAM_AUTH_SETTINGS = "authSettings";
    public static final String PARAM_ACCOUNT_NAME = "accountName";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_ENCRYPT = "encrypt";
    public static final String PARAM_ACCESS_TOKEN = "accessToken";
    public static final String PARAM_APP_KEY = "propRefreshAppkey";
    public static final String PARAM_SECRET_KEY = "propRefreshSeckey";

    /**
     * The credentials named by 'authSettings', else those written in the group: a 'password' gives user/password
     * credentials, an 'accessToken' or access keys ('propRefreshAppkey', 'propRefreshSeckey') give token credentials,
     * an 'accountName' alone gives user credentials without a password; null if none.
     */
    public static AuthSettings getAuthSettings(GroupParameter groupParameter,
            AuthSettingsService authSettingsService) {
        String name = groupParameter.getParameterValue(PARAM_AUTH_SETTINGS);
        if (name != null && !name.isEmpty() && authSettingsService != null) {
            return authSettingsService.getSettings(name);
        }
        String accountName = groupParameter.getParameterValue(PARAM_ACCOUNT_NAME);
        if (groupParameter.getParameter(PARAM_PASSWORD) == null && (groupParameter.getParameter(PARAM_ACCESS_TOKEN) != null
                || groupParameter.getParameter(PARAM_APP_KEY) != null || groupParameter.getParameter(PARAM_SECRET_KEY) != null)) {
            OAuth2AuthSettings authSettings = new OAuth2AuthSettings();
            authSettings.setAccountName(accountName);
            authSettings.setAccessToken(groupParameter.getParameterValue(PARAM_ACCESS_TOKEN));
            authSettings.setPropRefreshAppkey(groupParameter.getParameterValue(PARAM_APP_KEY));
            authSettings.setPropRefreshSeckey(groupParameter.getParameterValue(PARAM_SECRET_KEY));
            return authSettings;
        }
        if (accountName == null && groupParameter.getParameter(PARAM_PASSWORD) == null) {
            return null;
        }
        CommonAuthSettings authSettings = new CommonAuthSettings();
        authSettings.setAccountName(accountName);
        authSettings.setPassword(groupParameter.getParameterValue(PARAM_PASSWORD, ""));
        authSettings.setEncrypt(groupParameter.getParameterValueAsBoolean(PARAM_ENCRYPT, false));
        return authSettings;
    }

    /** The plain password (decrypted when stored encrypted), or null for credentials without one. */
    public static String getPassword(AuthSettings authSettings) {
        if (!(authSettings instanceof CommonAuthSettings)) {
            return null;
        }
        CommonAuthSettings settings = (CommonAuthSettings) authSettings;
        if (!settings.isEncrypt() || settings.getPassword() == null || settings.getPassword().isEmpty()) {
            return settings.getPassword();
        }
        try {
            return new String(AesSecurity.defaultInstantce.decrypt(settings.getPassword()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The password can't be decrypted!", e);
        }
    }

    public static void writeAuthServiceParameter(GroupParameter groupParameter,
            AuthSettingsServiceParameter authServiceParameter) {
        groupParameter.removeParameter(PARAM_AUTH_SETTINGS);
        groupParameter.addParameter(new Parameter(PARAM_AUTH_SETTINGS, authServiceParameter.getAuthSettingsName()));
    }
}
