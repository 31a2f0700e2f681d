// Stand-in for the maker's footstone auth library: a request to refresh expired credentials with a plugin's refresher.
package org.gardavan.footstone.auth.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.gardavan.footstone.auth.AuthSettings;

public class RefreshDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private AuthSettings authSettings;
    private String refreshClass;
    private List<String> dependencies;
    private Map<String, Object> accountContext;

    public AuthSettings getAuthSettings() { return authSettings; }
    public void setAuthSettings(AuthSettings authSettings) { this.authSettings = authSettings; }
    public String getRefreshClass() { return refreshClass; }
    public void setRefreshClass(String refreshClass) { this.refreshClass = refreshClass; }
    public List<String> getDependencies() { return dependencies; }
    public void setDependencies(List<String> dependencies) { this.dependencies = dependencies; }
    public Map<String, Object> getAccountContext() { return accountContext; }
    public void setAccountContext(Map<String, Object> accountContext) { this.accountContext = accountContext; }
}
