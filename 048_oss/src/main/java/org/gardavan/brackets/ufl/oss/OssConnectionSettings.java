/*
 * OAuth2 auth settings extended with one extra value, the OSS endpoint, which OssFileSystem reads
 * to build its URI and client.
 */
package org.gardavan.brackets.ufl.oss;

import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

public class OssConnectionSettings extends OAuth2AuthSettings
{

    protected String endpoint;

    public OssConnectionSettings()
    {
        super();
    }

    public OssConnectionSettings(OAuth2AuthSettings oAuth2AuthSettings)
    {
        super(oAuth2AuthSettings);
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }
}
