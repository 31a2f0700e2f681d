/*
 * Exception type for the brackets module: each constructor passes its arguments unchanged to the
 * matching DydkException constructor, so the message, cause and code-with-parameters forms all
 * behave exactly as the base class defines them.
 */
package org.gardavan.brackets.exception;

import org.gardavan.base.exceptions.DydkException;

public class BracketsException extends DydkException {

    public BracketsException(String message, Throwable cause) {
        super(message, cause);
    }

    public BracketsException(String message) {
        super(message);
    }

    public BracketsException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes an exception code and its parameter array instead of ready text; how they become a
     * message is left to DydkException.
     */
    public BracketsException(String exceptionCode,
                             String[] exceptionParams) {
        super(exceptionCode, exceptionParams);
    }

    public BracketsException(String exceptionCode,
                             String[] exceptionParams, Throwable cause) {
        super(exceptionCode, exceptionParams, cause);
    }
}
