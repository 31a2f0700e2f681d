// Stand-in for the maker's base library: an unchecked exception with an optional message code and its parameters.
package org.gardavan.base.exceptions;

public class DydkRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected String exceptionCode;

    protected String[] exceptionParams;

    public DydkRuntimeException(String message) {
        super(message);
    }

    public DydkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkRuntimeException(Throwable cause) {
        super(cause);
    }

    public DydkRuntimeException(String exceptionCode, String[] exceptionParams) {
        super(format(exceptionCode, exceptionParams));
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    public DydkRuntimeException(String exceptionCode, String[] exceptionParams, Throwable cause) {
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
