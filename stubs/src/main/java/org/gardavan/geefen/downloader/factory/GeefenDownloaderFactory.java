// Stand-in for the maker's geefen web downloader: makes plain HTTP downloaders (no page rendering here).
package org.gardavan.geefen.downloader.factory;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.downloader.Downloader;
import org.gardavan.geefen.downloader.DownloaderListener;
import org.gardavan.geefen.proxy.ProxyProvider;
import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpProxy;

public class GeefenDownloaderFactory {

    protected ProxyProvider proxyProvider;

    public void setProxyProvider(ProxyProvider proxyProvider) {
        this.proxyProvider = proxyProvider;
    }

    // A downloader that keeps nothing between downloads; pages that need rendering are downloaded as they are
    public Downloader createStatelessDownloader(boolean needRendering) {
        return new HttpDownloader();
    }

    protected class HttpDownloader implements Downloader {

        protected DownloaderListener downloaderListener;

        @Override
        public void setDownloaderListener(DownloaderListener downloaderListener) {
            this.downloaderListener = downloaderListener;
        }

        @Override
        public void download(GeefenTarget geefenTarget) {
            RequestSettings settings = geefenTarget.getRequestSettings();
            HttpProxy httpProxy = null;
            if (proxyProvider != null && Math.random() < settings.getProxyRatio()) {
                httpProxy = proxyProvider.allocProxy();
            }
            ByteArrayEntity entity = null;
            if (settings.getRequestBody() != null) {
                entity = new ByteArrayEntity(settings.getRequestBody().getBody(),
                        ContentType.parse(settings.getRequestBody().getContentType()));
            }
            int statusCode = -1;
            try (CloseableHttpClient client = HttpClientHelper.generateClient(null, null, null,
                    settings.getCookies(), new HttpClientHelper.DefaultRedirectStrategy(), httpProxy);
                    CloseableHttpResponse response = client.execute(HttpClientHelper.buildHttpUriRequest(
                            settings.getUrl(), RequestBuilder.create(settings.getMethod()), null,
                            settings.getRequestHeaders(), entity, settings.getCharset()))) {
                statusCode = response.getStatusLine().getStatusCode();
                byte[] data = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                String charset = geefenTarget.getResponseSettings().getCharset();
                String text = geefenTarget.getResponseSettings().getDataType() == HttpDataType.BINARY ? null
                        : new String(data, Charset.forName(charset == null ? "UTF-8" : charset));
                downloaderListener.onSuccess(new Page(geefenTarget, statusCode, data, text));
            } catch (IOException | RuntimeException e) {
                downloaderListener.onFailure(geefenTarget, statusCode, e);
            } finally {
                if (httpProxy != null) {
                    proxyProvider.releaseProxy(httpProxy, statusCode);
                }
            }
        }
    }
}
