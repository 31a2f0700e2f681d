// Stand-in for the maker's util library: an HTTP proxy (address, port, protocol and optional credentials).
package org.gardavan.util.http;

import java.io.Serializable;

public class HttpProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String address;
    protected int port;
    protected String protocol;
    protected String user;
    protected String password;

    public HttpProxy(String address, int port, String protocol, String user, String password) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.user = user;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
