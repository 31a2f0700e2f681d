// Stand-in for the maker's geefen web downloader: downloads targets and tells its listener.
package org.gardavan.geefen.downloader;

import org.gardavan.geefen.target.GeefenTarget;

public interface Downloader {

    void setDownloaderListener(DownloaderListener downloaderListener);

    void download(GeefenTarget geefenTarget);
}
