// Stand-in for the maker's geefen web downloader: how to read the answer.
package org.gardavan.geefen.target;

import org.gardavan.geefen.HttpDataType;

public class ResponseSettings {

    protected String charset;

    protected HttpDataType dataType = HttpDataType.HTML;

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public HttpDataType getDataType() {
        return dataType;
    }

    public void setDataType(HttpDataType dataType) {
        this.dataType = dataType;
    }
}
