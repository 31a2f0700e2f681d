// Stand-in for the maker's util library: hands out HTTP proxies for a service.
package org.gardavan.util.http;

import java.util.Map;

public interface HttpProxyService {
    HttpProxy getProxiesByCondition(String condition);

    HttpProxy getProxiesByParameters(Map<String, Object> parameters);

    void notWorking(HttpProxy httpProxy);
}
