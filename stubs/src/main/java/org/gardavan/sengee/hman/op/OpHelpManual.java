// Stand-in for the maker's sengee library: a help manual page, written in markdown.
package org.gardavan.sengee.hman.op;

public class OpHelpManual {
    private final String markdown;

    public OpHelpManual(String markdown) {
        this.markdown = markdown;
    }

    public String getMarkdown() {
        return markdown;
    }
}
