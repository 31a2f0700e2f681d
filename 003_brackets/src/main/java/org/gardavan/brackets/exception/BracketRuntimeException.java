/*
 * Unchecked exception for this module. Each constructor passes its message, cause or exception
 * code with parameters straight to DydkRuntimeException, so callers are not forced to declare it.
 */
package org.gardavan.brackets.exception;

import org.gardavan.base.exceptions.DydkRuntimeException;

public class BracketRuntimeException extends DydkRuntimeException {

    public BracketRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public BracketRuntimeException(String message) {
        super(message);
    }

    public BracketRuntimeException(Throwable cause) {
        super(cause);
    }

    public BracketRuntimeException(String exceptionCode, String[] exceptionParams) {
        super(exceptionCode, exceptionParams);
    }

    public BracketRuntimeException(String exceptionCode, String[] exceptionParams, Throwable cause) {
        super(exceptionCode, exceptionParams, cause);
    }
}
