// Stand-in for the maker's util library: the checked error of XML reading and writing.
package org.gardavan.util.xml;

public class XmlAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlAccessException(String message) {
        super(message);
    }

    public XmlAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
