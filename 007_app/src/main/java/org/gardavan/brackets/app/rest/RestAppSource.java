/*
 * Base app source for REST-backed data services, acting as the broker that its data service
 * objects call. At construction it reads the connectionSettings group from the configuration to
 * resolve auth settings. When a proxy service id is given there, it also looks up an HTTP proxy
 * from the context's proxy service. Each request builds a fresh HTTP client with that proxy and a
 * redirect strategy, and returns a response wrapper whose close also closes the client. Parser
 * creation goes to a CommonDataParserFactory, and metadata lookups go to columnSetMetadataService.
 */
package org.gardavan.brackets.app.rest;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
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
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.http.HttpProxyService;

public abstract class RestAppSource extends AbstractAppSource
        implements RestAppBroker {

    /**
     * Keys read inside the connectionSettings group.
     */
    public static final String PARAM_AUTH_SETTINGS_SERVICE = "authSettingsService";

    public static final String PARAM_HTTP_PROXY_SERVICE = "httpProxyService";

    public static final String PARAM_SERVICE_ID = "serviceId";

    protected AuthSettings authSettings;

    protected HttpProxy httpProxy;

    /**
     * Target of getColumnSetMetadata; it is not assigned in this class.
     */
    protected ColumnSetMetadataService columnSetMetadataService;

    /**
     * The default factory selects parsers by type name; subclasses may replace it.
     */
    protected DataParserFactory dataParserFactory = new CommonDataParserFactory();

    public RestAppSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        // Both this call and initHttpProxy read the inherited configuration, so they must run
        // after the super constructor.
        initializeConnectionSettings();
        List<Parameterization> parameterizations = ConfigurationUtils
                .stripOffTabParameter(
                        connectionSettings.getGroupParameter().getParameters());
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(parameterizations);
        initHttpProxy(dataSourceContext);
    }

    public void initializeConnectionSettings() {
        // Only the first parameter named connectionSettings is used; if there is none,
        // authSettings stays null.
        for (Parameterization parameterization : configuration.getParameters()) {
            if (parameterization.getName().equals("connectionSettings")) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                authSettings = AuthSettingsServiceUtils.getAuthSettings(
                        ((GroupParameter) connSettings
                                .getParameter(PARAM_AUTH_SETTINGS_SERVICE)),
                        getAuthSettingsService());
                break;
            }
        }
    }

    /**
     * Looks the service up on every call and throws when the context has none, which is why it is
     * only called once a service id is configured.
     */
    public synchronized HttpProxyService getHttpProxyService() {
        HttpProxyService httpProxyService = (HttpProxyService) dataSourceContext
                .lookupService(HttpProxyService.class);
        if (httpProxyService == null) {
            throw new BracketRuntimeException(
                    "Couldn't find httpProxyService!");
        }
        return httpProxyService;
    }

    public void initHttpProxy(DataSourceContext dataSourceContext) {
        for (Parameterization parameterization : configuration.getParameters()) {
            // Stops at the first connectionSettings group whether or not a proxy is configured;
            // httpProxy stays null when no service id is set.
            if (!parameterization.getName().equals("connectionSettings")) {
                continue;
            }
            GroupParameter connSettings = (GroupParameter) parameterization;
            GroupParameter settingsService = (GroupParameter) connSettings
                    .getParameter(PARAM_HTTP_PROXY_SERVICE);
            if (settingsService != null) {
                String serviceId = settingsService
                        .getParameterValue(PARAM_SERVICE_ID);
                if (StringUtils.isNotEmpty(serviceId)) {
                    HttpProxyService httpProxyService = getHttpProxyService();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(PARAM_SERVICE_ID, serviceId);
                    // The service id is passed as the only lookup parameter.
                    httpProxy = httpProxyService.getProxiesByParameters(map);
                }
            }
            break;
        }
    }

    @Override
    public DataParser createDataParser(ParserDescriptor parserDescriptor) {
        return dataParserFactory.createDataParser(parserDescriptor);
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String dataServiceObject) {
        return columnSetMetadataService.getColumnSetMetadata(dataServiceObject);
    }

    @Override
    public AuthSettings getAuthSettings() {
        return authSettings;
    }

    @Override
    public CloseableHttpResponse request(HttpUriRequest httpUriRequest)
            throws IOException {
        // Builds a new client per request, passing null for the other settings, with the default
        // redirect strategy and the proxy from getProxy.
        CloseableHttpClient httpClient = HttpClientHelper.generateClient(
                (HttpClientConnectionManager) null, (String) null,
                (Map) null,
                (Map) null,
                new HttpClientHelper.DefaultRedirectStrategy(),
                getProxy());
        CloseableHttpResponse response;
        try {
            response = httpClient.execute(httpUriRequest);
        } catch (IOException | RuntimeException e) {
            httpClient.close();
            throw e;
        }
        // The client must stay open while the caller reads the response, so its close is tied to
        // the response's close.
        return closeClientWithResponse(response, httpClient);
    }

    private static CloseableHttpResponse closeClientWithResponse(
            final CloseableHttpResponse response,
            final CloseableHttpClient httpClient) {
        // A dynamic proxy over CloseableHttpResponse forwards every call to the real response. For
        // close() with no arguments, the finally block also closes the client, even if closing the
        // response threw.
        return (CloseableHttpResponse) Proxy.newProxyInstance(
                CloseableHttpResponse.class.getClassLoader(),
                new Class<?>[] { CloseableHttpResponse.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method,
                            Object[] args) throws Throwable {
                        try {
                            return method.invoke(response, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps reflection's InvocationTargetException so callers see the
                            // response's own exception.
                            throw e.getCause();
                        } finally {
                            if ("close".equals(method.getName())
                                    && method.getParameterTypes().length == 0) {
                                httpClient.close();
                            }
                        }
                    }
                });
    }

    /**
     * Overridable source of the proxy used by request; by default it is the one resolved at
     * construction, possibly null.
     */
    protected HttpProxy getProxy() {
        return httpProxy;
    }
}
