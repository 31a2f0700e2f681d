// Stand-in for the maker's footstone auth library: runs a plugin's access-token refresher, loaded from its jars.
package org.gardavan.footstone.auth.utils;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.pluginx.jg.JarGate;

public class AccessTokenRefresherUtil {

    public AuthSettings refresh(AuthSettings authSettings, String refreshClass, List<String> dependencies,
            Map<String, Object> accountContext, JarGate jarGate) {
        try {
            URL[] urls = new URL[dependencies == null ? 0 : dependencies.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = jarGate.getJarURL(dependencies.get(i));
            }
            try (URLClassLoader loader = new URLClassLoader(urls, AccessTokenRefresherUtil.class.getClassLoader())) {
                AccessTokenRefresher refresher = (AccessTokenRefresher) loader.loadClass(refreshClass)
                        .getDeclaredConstructor().newInstance();
                return refresher.refresh(authSettings, accountContext);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot refresh with " + refreshClass, e);
        }
    }
}
