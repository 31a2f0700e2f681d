// Stand-in for the maker's footstone auth library: the name under which a source's credentials are kept.
package org.gardavan.footstone.auth.utils;

import java.io.Serializable;

public class AuthSettingsServiceParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String authSettingsName;

    public AuthSettingsServiceParameter() {
    }

    public AuthSettingsServiceParameter(String authSettingsName) {
        this.authSettingsName = authSettingsName;
    }

    public String getAuthSettingsName() {
        return authSettingsName;
    }
}
