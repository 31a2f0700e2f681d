// Stand-in for the maker's base library: an object that carries named tags.
package org.gardavan.base.interfaces;

import java.util.Map;

public interface Tagable<T> {
    T addTag(String key, T value);

    T removeTag(String key);

    T getTag(String key);

    Map<String, T> getAllTags();
}
