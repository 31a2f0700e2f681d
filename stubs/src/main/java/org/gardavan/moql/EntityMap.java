// Stand-in for the maker's moql library: named entities a rule is evaluated on.
package org.gardavan.moql;

public interface EntityMap {

    Object getEntity(String name);

    void putEntity(String name, Object entity);
}
