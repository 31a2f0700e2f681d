// Stand-in for the maker's util library: builds Apache HttpClient 4 requests and clients.
package org.gardavan.util.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpClientHelper {

    // Follows redirects of every method
    public static class DefaultRedirectStrategy extends LaxRedirectStrategy {
    }

    // Request to url with params in its query, the headers and the body
    public static HttpUriRequest buildHttpUriRequest(String url, RequestBuilder requestBuilder,
            Map<String, String> params, Map<String, String> headers, HttpEntity entity, String charset) {
        requestBuilder.setUri(url);
        if (charset != null) {
            requestBuilder.setCharset(Charset.forName(charset));
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    requestBuilder.addParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (entity != null) {
            requestBuilder.setEntity(entity);
        }
        return requestBuilder.build();
    }

    // Same, with the form parameters as a url-encoded body
    public static HttpUriRequest buildHttpUriRequest(String url, RequestBuilder requestBuilder,
            Map<String, String> params, Map<String, String> headers, Map<String, String> formParams,
            String charset) throws UnsupportedEncodingException {
        HttpEntity entity = null;
        if (formParams != null) {
            List<NameValuePair> pairs = new LinkedList<NameValuePair>();
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            entity = new UrlEncodedFormEntity(pairs, charset == null ? "UTF-8" : charset);
        }
        return buildHttpUriRequest(url, requestBuilder, params, headers, entity, charset);
    }

    // A client on a shared pool: closing the client leaves the pool open
    public static CloseableHttpClient generateClient(PoolingHttpClientConnectionManager connectionManager) {
        return HttpClients.custom().setConnectionManager(connectionManager)
                .setConnectionManagerShared(true).build();
    }

    // A client with the given pool, user agent, default headers, cookies, redirects and proxy (each optional)
    public static CloseableHttpClient generateClient(HttpClientConnectionManager connectionManager,
            String userAgent, Map<String, String> headers, Map<String, String> cookies,
            RedirectStrategy redirectStrategy, HttpProxy httpProxy) {
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        if (connectionManager != null) {
            builder.setConnectionManager(connectionManager).setConnectionManagerShared(true);
        }
        if (userAgent != null) {
            builder.setUserAgent(userAgent);
        }
        List<BasicHeader> defaultHeaders = new LinkedList<BasicHeader>();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                defaultHeaders.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
        }
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            defaultHeaders.add(new BasicHeader("Cookie", sb.toString()));
        }
        builder.setDefaultHeaders(defaultHeaders);
        if (redirectStrategy != null) {
            builder.setRedirectStrategy(redirectStrategy);
        }
        if (httpProxy != null) {
            HttpHost proxy = new HttpHost(httpProxy.getAddress(), httpProxy.getPort(), httpProxy.getProtocol());
            builder.setProxy(proxy);
            if (httpProxy.getUser() != null) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(httpProxy.getUser(), httpProxy.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }
}
