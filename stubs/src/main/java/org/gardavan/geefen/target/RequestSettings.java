// Stand-in for the maker's geefen web downloader: what to request (read from JSON with Gson).
package org.gardavan.geefen.target;

import java.util.Map;

public class RequestSettings implements Cloneable {

    protected String url;

    protected String method = "GET";

    protected String charset = "UTF-8";

    protected Map<String, String> requestHeaders;

    protected Map<String, String> cookies;

    protected HttpRequestBody requestBody;

    protected boolean needRendering;

    // share of the requests that go through a proxy
    protected double proxyRatio;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getCharset() {
        return charset;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public HttpRequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(HttpRequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public boolean isNeedRendering() {
        return needRendering;
    }

    public double getProxyRatio() {
        return proxyRatio;
    }

    public void setProxyRatio(double proxyRatio) {
        this.proxyRatio = proxyRatio;
    }
}
