/*
 * Checked exception that carries only a message, with no cause.
 */
package org.gardavan.brackets.pool;

public class DataSourcePoolException extends Exception {

    public DataSourcePoolException(String message) {
        super(message);
    }

}
