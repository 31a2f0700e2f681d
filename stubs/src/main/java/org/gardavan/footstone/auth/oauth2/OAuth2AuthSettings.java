// Stand-in for the maker's footstone auth library: key or token credentials (access token, app key/secret, refresh settings).
package org.gardavan.footstone.auth.oauth2;

import java.util.Properties;

import org.gardavan.footstone.auth.AuthSettings;

public class OAuth2AuthSettings extends AuthSettings {
    private static final long serialVersionUID = 1L;

    protected String accountName;
    protected String accessToken;
    protected String propRefreshAppkey;
    protected String propRefreshSeckey;
    protected Properties refreshProps = new Properties();
    protected long refreshPropsExpiredTime;

    public OAuth2AuthSettings() {
    }

    public OAuth2AuthSettings(OAuth2AuthSettings settings) {
        if (settings != null) {
            this.accountName = settings.accountName;
            this.accessToken = settings.accessToken;
            this.propRefreshAppkey = settings.propRefreshAppkey;
            this.propRefreshSeckey = settings.propRefreshSeckey;
            this.refreshProps.putAll(settings.refreshProps);
            this.refreshPropsExpiredTime = settings.refreshPropsExpiredTime;
        }
    }

    @Override
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getPropRefreshAppkey() { return propRefreshAppkey; }
    public void setPropRefreshAppkey(String propRefreshAppkey) { this.propRefreshAppkey = propRefreshAppkey; }
    public String getPropRefreshSeckey() { return propRefreshSeckey; }
    public void setPropRefreshSeckey(String propRefreshSeckey) { this.propRefreshSeckey = propRefreshSeckey; }
    public Properties getRefreshProps() { return refreshProps; }
    public long getRefreshPropsExpiredTime() { return refreshPropsExpiredTime; }
    public void setRefreshPropsExpiredTime(long refreshPropsExpiredTime) { this.refreshPropsExpiredTime = refreshPropsExpiredTime; }
}
