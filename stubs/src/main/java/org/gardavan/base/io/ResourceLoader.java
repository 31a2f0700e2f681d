// Stand-in for the maker's base library: finds a resource by its location.
package org.gardavan.base.io;

public interface ResourceLoader {
    String CLASSPATH_PREFIX = "classpath:";

    Resource getResource(String location);
}
