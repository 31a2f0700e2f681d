// Stand-in for the maker's footstone auth library: the caller's token of a request (sign-in itself is not rebuilt).
package org.gardavan.footstone.auth.util;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationUtil {

    /** The bearer token of the Authorization header, or null. */
    public static String getToken(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            return header.substring("Bearer ".length());
        }
        return header;
    }

    /** No sign-in service here: the token stands for the user. */
    public static String getUserNameByToken(String token) {
        return token;
    }
}
