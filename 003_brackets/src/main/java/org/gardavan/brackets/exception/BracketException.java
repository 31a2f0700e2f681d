/*
 * Checked exception for this module. Each constructor hands its arguments unchanged to
 * DydkException, either as a message and cause or as an exception code with parameters.
 */
package org.gardavan.brackets.exception;

import org.gardavan.base.exceptions.DydkException;

public class BracketException extends DydkException {

    public BracketException(String message, Throwable cause) {
        super(message, cause);
    }

    public BracketException(String message) {
        super(message);
    }

    public BracketException(Throwable cause) {
        super(cause);
    }

    public BracketException(String exceptionCode, String[] exceptionParams) {
        super(exceptionCode, exceptionParams);
    }

    public BracketException(String exceptionCode, String[] exceptionParams, Throwable cause) {
        super(exceptionCode, exceptionParams, cause);
    }
}
