// Stand-in for the maker's footstone auth library: the base of the credentials a source signs in with.
package org.gardavan.footstone.auth;

import java.io.Serializable;

public class AuthSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getAccountName() {
        return null;
    }
}
