// Stand-in for the maker's geefen web downloader: hands out the proxies requests go through.
package org.gardavan.geefen.proxy;

import org.gardavan.util.http.HttpProxy;

public interface ProxyProvider {

    HttpProxy allocProxy();

    HttpProxy allocProxyByTag(String tag);

    void releaseProxy(HttpProxy httpProxy, int status);
}
