// Stand-in for the maker's moql query engine: a statement that can't be parsed or translated.
package org.gardavan.moql;

public class MoqlException extends Exception {
    private static final long serialVersionUID = 1L;

    public MoqlException(String message) {
        super(message);
    }

    public MoqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
