// Stand-in for the maker's geefen web downloader: told of each download's outcome.
package org.gardavan.geefen.downloader;

import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;

public interface DownloaderListener {

    void onSuccess(Page page);

    void onFailure(GeefenTarget geefenTarget, int statusCode, Throwable throwable);
}
