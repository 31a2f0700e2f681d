/*
 * Base for app sources that fetch data over HTTP for data service objects. The full constructor
 * reads auth settings and an optional HTTP proxy from the first connectionSettings group of the
 * configuration. download wraps the caller's request settings in a GeefenTarget and adds response
 * charset and data type. It then runs a new stateless downloader and collects the page through a
 * per-call listener. The proxy provider installed in the downloader factory reads the proxy field
 * when a proxy is allocated, so the proxy can be set after the provider is installed. Metadata and
 * parser requests are forwarded to the held service and factory.
 */
package org.gardavan.brackets.app.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.DataParser;
import org.gardavan.brackets.app.DataParserFactory;
import org.gardavan.brackets.app.ParserDescriptor;
import org.gardavan.brackets.app.csm.ColumnSetMetadataService;
import org.gardavan.brackets.app.parser.CommonDataParserFactory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.downloader.Downloader;
import org.gardavan.geefen.downloader.DownloaderListener;
import org.gardavan.geefen.downloader.factory.GeefenDownloaderFactory;
import org.gardavan.geefen.proxy.ProxyProvider;
import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;
import org.gardavan.geefen.target.ResponseSettings;
import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.http.HttpProxyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web服务源
 */
public abstract class WebAppSource extends AbstractAppSource
    implements WebAppBroker
{
    /**
     * HTTP代理服务配置项
     */
    public static final String PARAM_HTTP_PROXY_SERVICE = "httpProxyService";

    /**
     * Key inside the httpProxyService group whose value picks the proxy; the same key is used in
     * the lookup map sent to the proxy service.
     */
    public static final String PARAM_SERVICE_ID = "serviceId";

    private static Logger logger = LoggerFactory.getLogger(WebAppSource.class);

    /**
     * Set by initializeConnectionSettings; stays null when the configuration has no
     * connectionSettings parameter.
     */
    protected AuthSettings authSettings;

    /**
     * Stays null unless the connectionSettings group has an httpProxyService group;
     * HttpProxyProvider hands out this one proxy for every request.
     */
    protected HttpProxy httpProxy;

    protected ColumnSetMetadataService columnSetMetadataService;

    protected DataParserFactory dataParserFactory = new CommonDataParserFactory();

    protected GeefenDownloaderFactory downloaderFactory = new GeefenDownloaderFactory();

    /**
     * Only wires the proxy provider; auth settings and proxy are left unset on this path.
     */
    public WebAppSource()
    {
        this.downloaderFactory.setProxyProvider(new HttpProxyProvider());
    }

    public WebAppSource(DataSourceConnectionSettings connectionSettings,
        DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
        this.downloaderFactory.setProxyProvider(new HttpProxyProvider());

        // Auth settings are resolved before the proxy; both methods scan the same configuration
        // parameters.
        initializeConnectionSettings();

        List<Parameterization> parameterizations = ConfigurationUtils
            .stripOffTabParameter(connectionSettings.getGroupParameter()
                .getParameters());
    
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(parameterizations);

        initHttpProxy(dataSourceContext);
    }

    /**
     * The service is looked up in the data source context on each call, and a missing service
     * fails at once with BracketRuntimeException instead of returning null.
     */
    public synchronized HttpProxyService getHttpProxyService()
    {
        HttpProxyService httpProxyService = (HttpProxyService) dataSourceContext
            .lookupService(HttpProxyService.class);
        if (httpProxyService == null) {
            throw new BracketRuntimeException(
                "Couldn't find httpProxyService!");
        }
        return httpProxyService;
    }

    @SuppressWarnings("unchecked")
    public void initializeConnectionSettings()
    {
        // Only the first parameter named connectionSettings counts, and it must be a
        // GroupParameter or the cast throws ClassCastException.
        for (Parameterization parameterization : configuration.getParameters()) {
            if (parameterization.getName()
                .equals("connectionSettings") == true) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                // Auth settings come from that group together with the inherited auth settings
                // service.
                this.authSettings = AuthSettingsServiceUtils.getAuthSettings(
                    connSettings, getAuthSettingsService());
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void initHttpProxy(DataSourceContext dataSourceContext)
    {
        // Same scan as initializeConnectionSettings: other parameters are skipped, and the loop
        // stops after the first connectionSettings group whether or not it holds a proxy setting.
        for (Parameterization parameterization : configuration.getParameters()) {
            if (parameterization.getName().equals(
                "connectionSettings") != true) {
                continue;
            }
            GroupParameter connSettings = (GroupParameter) parameterization;
            GroupParameter settingsService = (GroupParameter) connSettings
                .getParameter(PARAM_HTTP_PROXY_SERVICE);

            // Without an httpProxyService group, httpProxy keeps its current value, so the
            // provider hands out null.
            if (settingsService != null) {
                String serviceId = settingsService
                    .getParameterValue(PARAM_SERVICE_ID);
                HttpProxyService httpProxyService = getHttpProxyService();
                // The proxy service is queried with a one-entry map holding the configured service
                // id under the serviceId key.
                Map<String,Object> map = new HashMap<>();
                map.put(PARAM_SERVICE_ID, serviceId);
                this.httpProxy = httpProxyService.getProxiesByParameters(map);
            }
            break;
        }
    }

    @Override
    public DataParser createDataParser(ParserDescriptor parserDescriptor)
    {
        return dataParserFactory.createDataParser(parserDescriptor);
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String dataServiceObject)
    {
        return columnSetMetadataService
            .getColumnSetMetadata(dataServiceObject);
    }

    @Override
    public AuthSettings getAuthSettings()
    {
        return authSettings;
    }

    @Override
    public Page download(RequestSettings requestSettings,
        HttpDataType httpDataType)
    {
        // fillRequestSettings runs after the settings are placed on the target, so its changes
        // apply to the settings that are actually sent.
        GeefenTarget geefenTarget = new GeefenTarget();
        geefenTarget.setRequestSettings(requestSettings);

        fillRequestSettings(geefenTarget.getRequestSettings());

        geefenTarget.setResponseSettings(
            buildResponseSettings(requestSettings, httpDataType));

        // A new stateless downloader is made for every call; the request's needRendering flag
        // picks the kind of downloader.
        Downloader downloader = downloaderFactory.createStatelessDownloader(
            requestSettings.isNeedRendering());

        // A fresh listener per call keeps each result page apart from other downloads.
        WebDownloaderListener downloaderListener = new WebDownloaderListener();
        downloader.setDownloaderListener(downloaderListener);
        downloader.download(geefenTarget);
        // Returns the page stored by onSuccess; it is null if onSuccess was not called.
        return downloaderListener.getResultPage();
    }

    protected void fillRequestSettings(RequestSettings requestSettings)
    {
        // Every request gets a proxy ratio of 1.0; subclasses override this to change request
        // settings before download.
        requestSettings.setProxyRatio(1.0);
    }

    protected ResponseSettings buildResponseSettings(
        RequestSettings requestSettings, HttpDataType resultType)
    {
        // The response charset mirrors the request charset, and the data type is the one the
        // caller asked for.
        ResponseSettings responseSettings = new ResponseSettings();
        responseSettings.setCharset(requestSettings.getCharset());
        responseSettings.setDataType(resultType);
        return responseSettings;
    }

    /**
     * Web下载监听器类
     */
    protected class WebDownloaderListener
        implements DownloaderListener
    {
        protected Page resultPage;

        @Override
        public void onSuccess(Page page)
        {
            this.resultPage = page;
        }

        @Override
        public void onFailure(GeefenTarget geefenTarget, int statusCode,
            Throwable throwable)
        {
            // A failure is reported as BracketRuntimeException carrying the target URL and status
            // code, with the original throwable as cause.
            throw new BracketRuntimeException(
                String.format("Request url(%s) failed! Status code : %d!",
                    geefenTarget.getRequestSettings().getUrl(), statusCode),
                throwable);
        }

        public Page getResultPage()
        {
            return resultPage;
        }
    }

    /**
     * Http代理Provider类
     */
    protected class HttpProxyProvider
        implements ProxyProvider
    {

        @Override
        public HttpProxy allocProxy()
        {
            // Both allocation methods return the same configured proxy and ignore any tag; nothing
            // is pooled, so release has nothing to do.
            return WebAppSource.this.httpProxy;
        }

        @Override
        public HttpProxy allocProxyByTag(String tag)
        {
            return WebAppSource.this.httpProxy;
        }

        @Override
        public void releaseProxy(HttpProxy httpProxy, int status)
        {
            // no need release
        }

    }
}
