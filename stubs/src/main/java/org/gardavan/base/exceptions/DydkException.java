// Stand-in for the maker's base library: a checked exception with an optional message code and its parameters.
package org.gardavan.base.exceptions;

public class DydkException extends Exception {
    private static final long serialVersionUID = 1L;

    protected String exceptionCode;

    protected String[] exceptionParams;

    public DydkException(String message) {
        super(message);
    }

    public DydkException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkException(Throwable cause) {
        super(cause);
    }

    public DydkException(String exceptionCode, String[] exceptionParams) {
        super(format(exceptionCode, exceptionParams));
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    public DydkException(String exceptionCode, String[] exceptionParams, Throwable cause) {
        super(format(exceptionCode, exceptionParams), cause);
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    protected static String format(String exceptionCode, String[] exceptionParams) {
        return exceptionParams == null || exceptionParams.length == 0 ? exceptionCode
                : exceptionCode + " " + String.join(", ", exceptionParams);
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String[] getExceptionParams() {
        return exceptionParams;
    }
}
