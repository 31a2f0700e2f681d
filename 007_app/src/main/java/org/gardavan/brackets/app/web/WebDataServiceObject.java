/*
 * Base for data service objects that get their data with one HTTP request per getData call.
 * initialize parses the descriptor's envInitCommand as JSON into a RequestSettings template and
 * resolves placeholders in its URL against system properties. getData builds headers, cookies, URL
 * and body from the request parameters and sets them on a clone of the template. It downloads
 * through the WebAppBroker and checks the status. It then passes the request URL and response body
 * to the result parser together with the column-set metadata.
 */
package org.gardavan.brackets.app.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.target.HttpRequestBody;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;
import org.gardavan.lang.util.PropertyPlaceholder;

/**
 * Web数据服务对象
 */
public abstract class WebDataServiceObject extends AbstractDataServiceObject
{
    protected WebAppBroker webAppBroker;

    protected RequestSettings requestSettings;

    /**
     * HTML unless a subclass changes it; used as the data type of every download.
     */
    protected HttpDataType resultDataType = HttpDataType.HTML;

    public WebDataServiceObject(
        DataServiceDescriptor dataServiceDescriptor, WebAppBroker webAppBroker)
    {
        super(dataServiceDescriptor, webAppBroker);
        // initialize runs before webAppBroker is assigned, so an override that uses the broker
        // would see null.
        initialize();
        this.webAppBroker = webAppBroker;
    }

    protected WebDataServiceObject()
    {
    }

    protected void initialize()
    {
        String envInitCommand = dataServiceDescriptor.getEnvInitCommand();
        // A missing envInitCommand is a configuration error, reported with the data service's
        // name.
        if (envInitCommand == null) {
            throw new IllegalArgumentException(String.format(
                "There is no envInitCommand in data service '%s'!",
                dataServiceDescriptor.getName()));
        }
        Gson gson = new GsonBuilder().create();
        this.requestSettings = gson.fromJson(envInitCommand,
            RequestSettings.class);
        // The template URL is resolved once, at construction, against JVM system properties.
        this.requestSettings.setUrl(PropertyPlaceholder.resolvePlaceholders(
            this.requestSettings.getUrl(), System.getProperties()));
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String schema)
        throws IOException
    {
        // Metadata held on the object wins; otherwise it is fetched from the broker by this
        // object's name on every call.
        if (this.columnSetMetadata == null) {
            return webAppBroker.getColumnSetMetadata(this.name);
        }
        else {
            return this.columnSetMetadata;
        }
    }

    @Override
    public PlRowSet getData(Map<String,Object> requestParameters,
        DataPage page) throws IOException
    {
        // Headers and cookies are built before fillRequestParameters and buildRequestUrl, so they
        // see the parameters as passed in, before page values are added and URL placeholder keys
        // are removed.
        Map<String,String> requestHeader = buildReqeuestMap(requestParameters,
            requestSettings.getRequestHeaders());

        Map<String,String> cookies = buildReqeuestMap(requestParameters,
            requestSettings.getCookies());

        fillRequestParameters(requestParameters, page);

        // buildRequestUrl removes the URL's placeholder keys from the map, so the body built next
        // cannot reuse those values.
        String requestUrl = buildRequestUrl(requestParameters);

        HttpRequestBody requestBody = buildRequestBody(requestParameters,
            requestSettings.getRequestBody());

        // Cloning keeps the shared template unchanged across calls; only URL, headers, cookies and
        // body are replaced.
        RequestSettings requestSettings = (RequestSettings) this.requestSettings
            .clone();
        requestSettings.setUrl(requestUrl);
        requestSettings.setRequestHeaders(requestHeader);
        requestSettings.setCookies(cookies);
        requestSettings.setRequestBody(requestBody);

        Page dataPage = webAppBroker.download(requestSettings, resultDataType);

        checkResponse(dataPage, requestUrl);

        return resultParser.parse(buildDataMap(dataPage, requestParameters),
            nextRequestContext, getColumnSetMetadata(null));
    }

    /**
     * 供子类按分页补充请求参数
     */
    protected void fillRequestParameters(Map<String,Object> requestParameters,
        DataPage page)
    {
    }

    protected Map<String,Object> buildDataMap(Page dataPage,
        Map<String,Object> requestParameters)
    {
        Map<String,Object> dataMap = new HashMap<>();
        // The result parser gets requestUrl from the page's target and resultBody as raw text when
        // present, else as raw data.
        dataMap.put("requestUrl", dataPage.getTarget().getRequestSettings()
            .getUrl());
        if (dataPage.getRawText() != null) {
            dataMap.put("resultBody", dataPage.getRawText());
        }
        else {
            dataMap.put("resultBody", dataPage.getRawData());
        }
        return dataMap;
    }

    protected void checkResponse(Page dataPage, String url)
    {
        int statusCode = dataPage.getStatusCode();
        // Only 200, 201 and 202 are accepted; any other code, including 203 and 204, throws with
        // the URL built for this request.
        if (statusCode >= 200 && statusCode < 203) {
            return;
        }
        else {
            throw new BracketRuntimeException(String.format(
                "Request url(%s) failed! Status code : %d!", url, statusCode));
        }
    }

    protected String buildRequestUrl(Map<String,Object> requestParameters)
    {
        // With no parameters, the template URL is returned unresolved and nothing is removed.
        if (requestParameters == null) {
            return requestSettings.getUrl();
        }
        String requestUrl = PropertyPlaceholder
            .resolvePlaceholders(requestSettings.getUrl(), requestParameters);

        List<String> placeholders = PropertyPlaceholder.getPlaceholders(
            requestSettings.getUrl(), "${", "}");
        // Each placeholder found in the template URL is removed as a key from the caller's map, so
        // later steps do not see those parameters.
        for (String placeholder : placeholders) {
            requestParameters.remove(placeholder);
        }
        return requestUrl;
    }

    protected Map<String,String> buildReqeuestMap(
        Map<String,Object> requestParameters, Map<String,String> requestMap)
    {
        // A null template map yields null, so no headers or cookies are set on the cloned
        // settings.
        if (requestMap == null) {
            return null;
        }
        Map<String,String> resultMap = new HashMap<>();
        for (Map.Entry<String,String> entry : requestMap.entrySet()) {
            // A request parameter with the same key overrides the configured default; for example,
            // template {Accept: text/html} with parameter Accept=5 gives {Accept: "5"}.
            Object v = requestParameters.get(entry.getKey());
            if (v == null) {
                v = entry.getValue();
            }
            resultMap.put(entry.getKey(), v.toString());
        }
        return resultMap;
    }

    protected HttpRequestBody buildRequestBody(
        Map<String,Object> requestParameters, HttpRequestBody requestBody)
    {
        if (requestBody == null) {
            return null;
        }
        String data = String.valueOf(requestBody.getBody());
        String original = data;
        data = PropertyPlaceholder.resolvePlaceholders(data, requestParameters);
        // A new body is built only when substitution changed the text; it keeps the content type
        // and is encoded with the platform default charset. Otherwise the template body object is
        // returned as is.
        if (!data.equals(original)) {
            HttpRequestBody hrb = new HttpRequestBody();
            hrb.setContentType(requestBody.getContentType());
            hrb.setBody(data.getBytes());
            requestBody = hrb;
        }
        return requestBody;
    }
}
