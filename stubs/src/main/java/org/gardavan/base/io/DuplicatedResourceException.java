// Stand-in for the maker's base library: a resource registered twice under one name.
package org.gardavan.base.io;

public class DuplicatedResourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicatedResourceException(String message) {
        super(message);
    }
}
