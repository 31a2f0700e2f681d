/*
 * Service lookup for data sources, either by interface class or by name.
 */
package org.gardavan.brackets.ds;

public interface DataSourceContext {

    Object lookupService(Class<?> serviceInterface);

    Object lookupNamedService(String serviceName);
}
