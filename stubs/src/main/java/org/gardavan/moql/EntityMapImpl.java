// Stand-in for the maker's moql library: an entity map over a plain map.
package org.gardavan.moql;

import java.util.HashMap;
import java.util.Map;

public class EntityMapImpl implements EntityMap {

    protected Map<String, Object> entities = new HashMap<String, Object>();

    public EntityMapImpl(Map<String, Object> entities) {
        this.entities.putAll(entities);
    }

    @Override
    public Object getEntity(String name) {
        return entities.get(name);
    }

    @Override
    public void putEntity(String name, Object entity) {
        entities.put(name, entity);
    }
}
