// Stand-in for the maker's footstone auth library: marker of the platform's remote services.
package org.gardavan.footstone.auth;

public interface YoopaService {
}
