/*
 * Holds OAuth2 connection settings plus a region string, which CephFileSystem uses both as the S3
 * endpoint and as the host of its http URI.
 */
package org.gardavan.brackets.ufl.ceph;

import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

/**
 * 说明：Ceph连接设置<br>
 */
public class CephConnectionSettings extends OAuth2AuthSettings
{
    /**
     * Region
     */
    protected String region;

    public CephConnectionSettings()
    {
    }

    public CephConnectionSettings(OAuth2AuthSettings oAuth2AuthSettings)
    {
        super(oAuth2AuthSettings);
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }
}
