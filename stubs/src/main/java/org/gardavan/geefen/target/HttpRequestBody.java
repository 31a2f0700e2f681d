// Stand-in for the maker's geefen web downloader: the body of a request.
package org.gardavan.geefen.target;

public class HttpRequestBody {

    protected String contentType;

    protected byte[] body;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
