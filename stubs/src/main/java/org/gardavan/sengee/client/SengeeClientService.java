// Stand-in for the maker's sengee client: the settings service (here an interface, not a Feign client).
package org.gardavan.sengee.client;

public interface SengeeClientService {

    /** The parameter XML of a named service (e.g. an HTTP proxy: address, port, protocol, user, password). */
    String getString(String serviceId);
}
