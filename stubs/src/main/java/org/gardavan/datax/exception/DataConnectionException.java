// Stand-in for the maker's datax library: failure to open a data connection.
package org.gardavan.datax.exception;

public class DataConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataConnectionException(String message) {
        super(message);
    }

    public DataConnectionException(Throwable cause) {
        super(cause);
    }
}
