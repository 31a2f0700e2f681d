// Stand-in for the maker's geefen web downloader: a downloaded page.
package org.gardavan.geefen.target;

public class Page {

    protected GeefenTarget target;

    protected int statusCode;

    protected byte[] rawData;

    protected String rawText;

    public Page(GeefenTarget target, int statusCode, byte[] rawData, String rawText) {
        this.target = target;
        this.statusCode = statusCode;
        this.rawData = rawData;
        this.rawText = rawText;
    }

    public GeefenTarget getTarget() {
        return target;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getRawText() {
        return rawText;
    }
}
