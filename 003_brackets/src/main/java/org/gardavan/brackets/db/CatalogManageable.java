/*
 * Catalog operations with do-nothing defaults: listing returns a fresh empty list, and create or
 * drop do nothing unless an implementation overrides them.
 */
package org.gardavan.brackets.db;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.exception.BracketException;

public interface CatalogManageable {
    public default List<String> showCatalogs() throws BracketException {
        return new ArrayList<String>();
    }

    public default void createCatalogs(String catalog) {

    }

    public default void dropCatalogs(String catalog) {

    }
}
