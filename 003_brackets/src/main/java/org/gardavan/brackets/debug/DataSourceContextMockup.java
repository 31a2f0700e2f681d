/*
 * An in-memory DataSourceContext whose services are registered by hand. Services live in two
 * separate maps, one keyed by interface class and one by name, so a service added under a class is
 * not found by a name lookup.
 */
package org.gardavan.brackets.debug;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.brackets.ds.DataSourceContext;

public class DataSourceContextMockup implements DataSourceContext {
    protected Map<Class, Object> serviceMap = new HashMap<Class, Object>();
    protected Map<String, Object> namedServiceMap = new HashMap<String, Object>();

    /**
     * Exact key match: returns null when nothing was registered under this class, including when
     * the service was added under a subtype.
     */
    public Object lookupService(Class<?> serviceInterface) {
        return serviceMap.get(serviceInterface);
    }

    public Object lookupNamedService(String serviceName) {
        return namedServiceMap.get(serviceName);
    }

    public void addService(Class<?> serviceInterface, Object service) {
        serviceMap.put(serviceInterface, service);
    }

    public Object removeService(Class<?> serviceInterface) {
        return serviceMap.remove(serviceInterface);
    }

    public void addService(String serviceName, Object service) {
        namedServiceMap.put(serviceName, service);
    }

    public Object removeService(String serviceName) {
        return namedServiceMap.remove(serviceName);
    }
}
