// Stand-in for the maker's geefen web downloader: the kind of data a page holds.
package org.gardavan.geefen;

public enum HttpDataType {
    HTML, BINARY
}
