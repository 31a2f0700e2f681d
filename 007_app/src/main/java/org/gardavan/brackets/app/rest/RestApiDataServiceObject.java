/*
 * Base for data service objects that fetch rows by calling an HTTP endpoint. Request settings
 * (method, URL, parameter names, header defaults, body template and content type) are read once
 * from the descriptor's JSON env init command. Each getData call builds headers, resolves
 * placeholders in the URL and body from the request parameters, sends the request through the
 * broker and lets the subclass decode the response in getResponseEntity. The decoded value is then
 * passed with the column metadata to the result parser. Subclasses may also fill hooks for
 * parameter cleanup, paging and error text.
 */
package org.gardavan.brackets.app.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.util.http.HttpClientHelper;

public abstract class RestApiDataServiceObject
        extends AbstractDataServiceObject {

    /**
     * Keys read by initialize from the env init command JSON.
     */
    public static final String PARAM_REQUEST_METHOD = "requestMethod";

    public static final String PARAM_REQUEST_URL = "requestUrl";

    public static final String PARAM_REQUEST_PARAMS = "requestParams";

    public static final String PARAM_REQUEST_HEADER = "requestHeader";

    public static final String PARAM_REQUEST_BODY = "requestBody";

    public static final String PARAM_MIME_TYPE = "mimeType";

    public static final String PARAM_CHARSET = "charset";
    
    protected RestAppBroker restAppBroker;

    protected String requestMethod = "GET";

    protected String requestUrl;

    /**
     * Names of request parameters forwarded by buildRestParams; null when the config has none.
     */
    protected String[] requestParams;

    /**
     * Header names mapped to default values; a request parameter with the same name overrides the
     * default.
     */
    protected Map<String, String> requestHeader;

    /**
     * Body template with placeholders; when null, no body is sent and contentType stays null.
     */
    protected String requestBody;

    protected ContentType contentType;
    
    /**
     * Request charset; it is read from the config only when a body is configured, otherwise it
     * stays UTF-8.
     */
    protected String charset = "UTF-8";

    public RestApiDataServiceObject(
            DataServiceDescriptor dataServiceDescriptor,
            RestAppBroker restAppBroker) {
        // initialize reads dataServiceDescriptor and runs before this class's restAppBroker field
        // is assigned, so it must not use that field.
        super(dataServiceDescriptor, restAppBroker);
        initialize();
        this.restAppBroker = restAppBroker;
    }

    protected void initialize() {
        String envInitCommand = dataServiceDescriptor.getEnvInitCommand();
        if (envInitCommand == null) {
            throw new IllegalArgumentException(String.format(
                    "There is no envInitCommand in data service '%s'!",
                    dataServiceDescriptor.getName()));
        }
        Gson gson = new GsonBuilder().create();
        // Gson decodes the JSON into generic types, so a JSON object becomes a map and strings
        // stay strings, which is why each setting is cast.
        Map<String, Object> envMap = gson.fromJson(envInitCommand, Map.class);
        requestMethod = (String) envMap.get(PARAM_REQUEST_METHOD);
        if (StringUtils.isEmpty(requestMethod)) {
            requestMethod = "GET";
        }
        requestUrl = (String) envMap.get(PARAM_REQUEST_URL);
        // URL placeholders are first resolved against JVM system properties; request parameters
        // are applied later, per call, in buildRequestUrl.
        requestUrl = PropertyPlaceholder.resolvePlaceholders(requestUrl, System.getProperties());
        if (StringUtils.isEmpty(requestUrl)) {
            throw new IllegalArgumentException(String.format(
                    "There is no requestUrl in data service '%s'!",
                    dataServiceDescriptor.getName()));
        }
        String params = (String) envMap.get(PARAM_REQUEST_PARAMS);
        if (StringUtils.isNotEmpty(params)) {
            // Names are split on commas without trimming, so "a, b" gives "a" and " b".
            requestParams = params.split(",");
        }
        requestHeader = (Map<String, String>) envMap.get(PARAM_REQUEST_HEADER);
        requestBody = (String) envMap.get(PARAM_REQUEST_BODY);
        // Mime type and charset are only read when a body exists, defaulting to application/json
        // and UTF-8.
        if (requestBody != null) {
            String mimeType = (String) envMap.get(PARAM_MIME_TYPE);
            if (StringUtils.isEmpty(mimeType)) {
                mimeType = "application/json";
            }
            charset = (String) envMap.get(PARAM_CHARSET);
            if (StringUtils.isEmpty(charset)) {
                charset = "UTF-8";
            }
            contentType = ContentType.create(mimeType, charset);
        }
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String dataServiceObject)
            throws IOException {
        // Without preset metadata it asks the broker by this object's name on every call, and the
        // result is not stored in the field.
        if (columnSetMetadata == null) {
            return restAppBroker.getColumnSetMetadata(name);
        }
        return columnSetMetadata;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        // Order matters: headers read the untouched parameters, and the hooks run next.
        // buildRequestUrl then removes the parameters used by URL placeholders, so the body
        // template and the rest params built after it no longer see those values.
        Map<String, String> requestHeader = buildReqeuestHeader(requestParameters);
        removeEmptyParameters(requestParameters);
        fillRequestParameters(requestParameters, page);
        String requestUrl = buildRequestUrl(requestParameters);
        StringEntity stringEntity = buildBodyEntity(requestParameters);
        HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                requestUrl, RequestBuilder.create(requestMethod),
                buildRestParams(requestParameters), requestHeader,
                stringEntity, charset);
        // The final URI string is passed only so failures can name it.
        Object responseEntity = doRequest(httpUriRequest.getURI().toString(),
                httpUriRequest);
        // The argument null is ignored by getColumnSetMetadata, which uses the stored metadata or
        // this object's name.
        return resultParser.parse(buildDataMap(responseEntity, requestParameters),
                nextRequestContext, getColumnSetMetadata(null));
    }

    /**
     * Empty hook; subclasses may call removeEmptyElements here.
     */
    protected void removeEmptyParameters(Map<String, Object> requestParameters) {

    }

    /**
     * Removes entries whose value is null or an empty string, while values such as " " stay. A
     * null value fails the instanceof check, so each entry is removed at most once.
     */
    protected void removeEmptyElements(Map<String, Object> requestParameters) {
        for (Iterator<Map.Entry<String, Object>> it = requestParameters.entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() == null) {
                it.remove();
            }
            if (entry.getValue() instanceof String) {
                String v = (String) entry.getValue();
                if (v.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Paging hook, empty here; it runs before the URL, body and rest params are built, so values
     * it adds can fill them.
     */
    protected void fillRequestParameters(Map<String, Object> requestParameters,
            DataPage page) {
    }

    /**
     * Wraps the decoded response under the key resultBody; requestParameters is unused here but
     * available to overrides.
     */
    protected Map<String, Object> buildDataMap(Object responseEntity,
            Map<String, Object> requestParameters) {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("resultBody", responseEntity);
        return dataMap;
    }

    /**
     * The response is always drained and closed, even when checkResponse or getResponseEntity
     * throws, so getResponseEntity must finish reading the body before it returns.
     */
    protected Object doRequest(String url, HttpUriRequest httpUriRequest)
            throws IOException {
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = restAppBroker.request(httpUriRequest);
            checkResponse(httpResponse, url);
            return getResponseEntity(httpResponse);
        } finally {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpResponse.close();
            }
        }
    }

    protected void checkResponse(CloseableHttpResponse httpResponse,
            String url) {
        int statusCode = httpResponse.getStatusLine()
                .getStatusCode();
        // Accepts 200 to 202 only, since SC_OK is 200 and SC_NON_AUTHORITATIVE_INFORMATION is 203,
        // so a 204 or 301 throws.
        if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION) {
            throw new BracketRuntimeException(String.format(
                    "Request url(%s) failed! Status code : %d! Reason : %s",
                    url, statusCode, getErrorMessage(httpResponse)));
        }
    }

    /**
     * Default reason text; overrides can read the response to supply a better one.
     */
    protected String getErrorMessage(CloseableHttpResponse httpResponse) {
        return "n/a";
    }

    protected abstract Object getResponseEntity(
            CloseableHttpResponse httpResponse) throws IOException;

    /**
     * Reads the whole body into memory, treating a null charset as utf-8; a JSON array or
     * primitive body fails the cast with ClassCastException.
     */
    protected JsonObject toJson(CloseableHttpResponse httpResponse,
            String charset) throws IOException {
        if (charset == null) {
            charset = "utf-8";
        }
        byte[] bytes = IOUtils
                .toByteArray(httpResponse.getEntity().getContent());
        String data = new String(bytes, charset);
        JsonParser jsonParser = new JsonParser();
        return (JsonObject) jsonParser.parse(data);
    }

    protected String toString(CloseableHttpResponse httpResponse, String charset)
            throws IOException {
        if (charset == null) {
            charset = "utf-8";
        }
        byte[] bytes = IOUtils
                .toByteArray(httpResponse.getEntity().getContent());
        return new String(bytes, charset);
    }

    /**
     * Returns null when no names are configured, otherwise only the listed names with non-null
     * values, in configured order; e.g. names page,size with page=2 and no size give {page=2}.
     */
    protected Map<String, String> buildRestParams(
            Map<String, Object> requestParameters) {
        if (requestParams == null) {
            return null;
        }
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        for (int i = 0; i < requestParams.length; i++) {
            Object v = requestParameters.get(requestParams[i]);
            if (v != null) {
                paramMap.put(requestParams[i], v.toString());
            }
        }
        return paramMap;
    }

    /**
     * With null parameters only the system-property substitution applies. Otherwise each
     * placeholder name in the configured URL is removed from the caller's map, e.g. /items/${id}
     * with id=7 gives /items/7 and drops id.
     */
    protected String buildRequestUrl(Map<String, Object> requestParameters) {
        if (requestParameters == null) {
            return requestUrl;
        }
        String requestUrl = PropertyPlaceholder
                .resolvePlaceholders(this.requestUrl, requestParameters);
        List<String> placeholders = PropertyPlaceholder.getPlaceholders(this.requestUrl,
                "${", "}");
        for (String placeholder : placeholders) {
            requestParameters.remove(placeholder);
        }
        return requestUrl;
    }

    /**
     * Only configured header names are emitted; a parameter overrides a header's default, but
     * parameters without a configured header are not added.
     */
    protected Map<String, String> buildReqeuestHeader(
            Map<String, Object> requestParameters) {
        if (requestHeader == null) {
            return null;
        }
        Map<String, String> header = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            Object v = requestParameters.get(entry.getKey());
            if (v == null) {
                v = entry.getValue();
            }
            header.put(entry.getKey(), v.toString());
        }
        return header;
    }

    /**
     * The body template is filled from the parameters left after URL placeholders were removed.
     */
    protected StringEntity buildBodyEntity(
            Map<String, Object> requestParameters) {
        if (requestBody == null) {
            return null;
        }
        String body = PropertyPlaceholder.resolvePlaceholders(requestBody,
                requestParameters);
        return new StringEntity(body, contentType);
    }
}
