/*
 * Prepares and reads Tushare REST calls, using the access token taken from the broker's OAuth2
 * settings when the object is built. Before a request, date parameters in yyyy-MM-dd are rewritten
 * as yyyyMMdd and URL placeholders are filled from the parameters, then removed from them. Paging
 * adds limit and offset, and the next and previous page methods shift offset. The body template
 * then gets the token, the remaining parameters as JSON, and the column names as fields. Responses
 * with a non-zero code raise an exception.
 */
package org.gardavan.brackets.app.tushare;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.lang.util.PropertyPlaceholder;

public class TushareDataServiceObject extends RestApiDataServiceObject
{
    /**
     * It is read once in the constructor and then put into every request body.
     */
    protected String accessToken;

    public TushareDataServiceObject(DataServiceDescriptor dataServiceDescriptor,
        RestAppBroker restAppBroker)
    {
        super(dataServiceDescriptor, restAppBroker);
        // The broker's auth settings must be OAuth2AuthSettings; any other type throws
        // ClassCastException here.
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) restAppBroker
            .getAuthSettings();
        accessToken = authSettings.getAccessToken();
    }

    @Override
    protected String buildRequestUrl(Map<String, Object> requestParameters)
    {
        // With no parameters, the URL template is returned with its placeholders still in place.
        if (requestParameters == null) {
            return requestUrl;
        }

        // These formatters are made on each call, so no formatter state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sightFormat = new SimpleDateFormat("yyyy-MM-dd");

        // ann_date
        String annDate = (String) requestParameters.get("ann_date");
        // A value must be a String or the cast fails. A value that cannot be parsed as yyyy-MM-dd
        // stays as it is, because the ParseException is ignored. The same applies to the three
        // date keys below.
        if (StringUtils.isNotEmpty(annDate)) {
            try {
                annDate = dateFormat.format(sightFormat.parse(annDate));
                requestParameters.put("ann_date", annDate);
            }
            catch (ParseException e) {
            }
        }
        // start_date
        String startDate = (String) requestParameters.get("start_date");
        if (StringUtils.isNotEmpty(startDate)) {
            try {
                startDate = dateFormat.format(sightFormat.parse(startDate));
                requestParameters.put("start_date", startDate);
            }
            catch (ParseException e) {
            }
        }
        // end_date
        String endDate = (String) requestParameters.get("end_date");
        if (StringUtils.isNotEmpty(endDate)) {
            try {
                endDate = dateFormat.format(sightFormat.parse(endDate));
                requestParameters.put("end_date", endDate);
            }
            catch (ParseException e) {
            }
        }
        // trade_date
        String tradeDate = (String) requestParameters.get("trade_date");
        if (StringUtils.isNotEmpty(tradeDate)) {
            try {
                tradeDate = dateFormat.format(sightFormat.parse(tradeDate));
                requestParameters.put("trade_date", tradeDate);
            }
            catch (ParseException e) {
            }
        }
        // Placeholders are resolved before they are removed. Removing them means a value used in
        // the URL is not also sent in the body's params.
        String requestUrl = PropertyPlaceholder
            .resolvePlaceholders(this.requestUrl, requestParameters);
        List<String> placeholders = PropertyPlaceholder
            .getPlaceholders(this.requestUrl, "${", "}");
        for (String placeholder : placeholders) {
            requestParameters.remove(placeholder);
        }
        return requestUrl;
    }

    @Override
    protected void fillRequestParameters(Map<String, Object> requestParameters,
        DataPage page)
    {
        // With no page, limit and offset stay unset. The next and previous page methods need both
        // as Integer values, or unboxing fails.
        if (page == null) {
            return;
        }
        requestParameters.put("limit", page.getPageSize());
        // Page numbers start at 1, so page 3 with size 20 gives offset 40.
        requestParameters.put("offset", (page.getPageNo() - 1)
            * page.getPageSize());
    }

    public void buildNextPageRequest(Map<String, Object> requestParameters)
    {
        int limit = (Integer) requestParameters.get("limit");
        int offset = (Integer) requestParameters.get("offset");
        // With limit 20 and offset 40, the new offset is 60.
        requestParameters.put("offset", offset + limit);
    }

    public void buildPrevPageRequest(Map<String, Object> requestParameters)
    {
        int limit = (Integer) requestParameters.get("limit");
        int offset = (Integer) requestParameters.get("offset");
        offset -= limit;
        // With offset 10 and limit 20 the result would be -10, so it is clamped to 0, the first
        // page.
        if (offset < 0) {
            offset = 0;
        }
        requestParameters.put("offset", offset);
    }

    @Override
    protected StringEntity buildBodyEntity(
        Map<String, Object> requestParameters)
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("token", accessToken);
        // The parameters are turned into one JSON string and placed into the template as text
        // under the params key.
        queryMap.put("params", gson.toJson(requestParameters));
        queryMap.put("fields", getFields());
        String body = PropertyPlaceholder.resolvePlaceholders(requestBody,
            queryMap);
        return new StringEntity(body, contentType);
    }

    protected String getFields()
    {
        StringBuilder sbud = new StringBuilder();
        int i = 0;
        // Column names are joined with commas in column order, so a, b and c give "a,b,c"; with no
        // columns the result is empty.
        for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
            if (i++ != 0) {
                sbud.append(",");
            }
            sbud.append(columnMetadata.getName());
        }
        return sbud.toString();
    }

    protected String getErrorMessage(CloseableHttpResponse httpResponse)
    {
        JsonObject jo = null;
        try {
            jo = toJson(httpResponse, charset);
            JsonElement je = jo.get("error_code");
            // The message comes from error_msg. A missing field or an unreadable response gives
            // "n/a".
            je = jo.get("error_msg");
            if (je == null) {
                return "n/a";
            }
            return je.getAsString();
        }
        catch (IOException e) {
            return "n/a";
        }
    }

    @Override
    protected Object getResponseEntity(CloseableHttpResponse httpResponse)
        throws IOException
    {
        JsonObject jo = toJson(httpResponse, charset);

        JsonElement je = jo.get("code");
        // A code of 0 means success, and the whole JSON object is returned. Any other code throws
        // with the response's msg and the request URL.
        if (je.getAsInt() != 0) {
            je = jo.get("msg");
            throw new BracketRuntimeException(
                String.format("Request url(%s) failed! Reason : %s", url,
                    je.getAsString()));
        }
        return jo;
    }
}
