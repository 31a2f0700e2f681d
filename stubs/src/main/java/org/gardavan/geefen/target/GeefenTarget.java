// Stand-in for the maker's geefen web downloader: one page to download.
package org.gardavan.geefen.target;

public class GeefenTarget {

    protected RequestSettings requestSettings;

    protected ResponseSettings responseSettings = new ResponseSettings();

    public RequestSettings getRequestSettings() {
        return requestSettings;
    }

    public void setRequestSettings(RequestSettings requestSettings) {
        this.requestSettings = requestSettings;
    }

    public ResponseSettings getResponseSettings() {
        return responseSettings;
    }

    public void setResponseSettings(ResponseSettings responseSettings) {
        this.responseSettings = responseSettings;
    }
}
