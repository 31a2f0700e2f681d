/*
 * Serves HTTP proxies from an in-memory map keyed by service id: addHttpProxy registers them,
 * getProxiesByParameters looks one up by the "serviceId" entry, and notWorking drops a reported
 * proxy so later lookups for that id return null. Condition lookups throw.
 */
package org.gardavan.brackets.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.http.HttpProxyService;

public class BracketHttpProxyServiceMockup implements HttpProxyService {
    protected Map<String, HttpProxy> httpProxyMap;

    public BracketHttpProxyServiceMockup() {
        httpProxyMap = new HashMap<String, HttpProxy>();
    }

    @Override
    public HttpProxy getProxiesByCondition(String s) {
        throw new UnsupportedOperationException("");
    }

    @Override
    public HttpProxy getProxiesByParameters(Map<String, Object> map) {
        // A missing serviceId gives a null key, and HashMap then returns whatever is stored under
        // null.
        String serviceId = (String) map.get("serviceId");
        return httpProxyMap.get(serviceId);
    }

    @Override
    public void notWorking(HttpProxy httpProxy) {
        for (Iterator<Map.Entry<String, HttpProxy>> it = httpProxyMap.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<String, HttpProxy> entry = it.next();
            // Matches by identity, not equals, and removes only the first entry found, so the same
            // proxy stored under several ids stays under the others.
            if (entry.getValue() == httpProxy) {
                it.remove();
                break;
            }
        }
    }

    public void addHttpProxy(String id, HttpProxy httpProxy) {
        httpProxyMap.put(id, httpProxy);
    }

}
