/*
 * OAuth2 auth settings plus one region string. The copy constructor takes over existing settings,
 * and the region is set afterwards.
 */
package org.gardavan.brackets.ufl.minio;

import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

public class MinIOConnectionSettings
        extends OAuth2AuthSettings {
    protected String region;

    public MinIOConnectionSettings() {
        super();
    }

    public MinIOConnectionSettings(OAuth2AuthSettings oAuth2AuthSettings) {
        super(oAuth2AuthSettings);
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
