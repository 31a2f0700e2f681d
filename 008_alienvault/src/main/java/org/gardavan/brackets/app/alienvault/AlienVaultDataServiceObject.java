/*
 * Adapts the generic REST data service to the AlienVault OTX API. The constructor sets an API-key
 * header from the broker's auth settings. Before a request, long string parameters are reformatted
 * as ISO dates with offset, and empty ones are dropped. Paging reads the "next" or "prev" URL held
 * in nextRequestContext and copies its page number into the "page" parameter. Response bodies are
 * parsed as JSON using the object's charset.
 */
package org.gardavan.brackets.app.alienvault;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

public class AlienVaultDataServiceObject
        extends RestApiDataServiceObject {

    // extracts the page number from a paging link
    protected static Pattern pagePattern = Pattern.compile(".*?page=(\\d+).*");

    /**
     * SimpleDateFormat is not thread-safe, and this instance is static and shared, so every use
     * locks on it.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    public AlienVaultDataServiceObject(DataServiceDescriptor dataServiceDescriptor, RestAppBroker restAppBroker) {
        super(dataServiceDescriptor, restAppBroker);
        initializeRequestHeader();
    }


    protected void initializeRequestHeader() {
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) restAppBroker.getAuthSettings();
        // The OAuth2 access token field carries the OTX API key, which goes into the header map
        // the base class sends with requests.
        requestHeader.put("X-OTX-API-KEY", authSettings.getAccessToken());
    }


    @Override
    protected void fillRequestParameters(Map<String, Object> requestParameters, DataPage page) {
        for (Map.Entry<String, Object> entry : requestParameters.entrySet()) {

            if (entry.getValue() == null) {
                continue;
            }

            if (entry.getValue() instanceof String) {
                String v = (String) entry.getValue();
                // 2013-01-26T13:14:36-05:00
                if (v.length() > 18) {
                    try {
                        Date date = DataTypeUtils.createDatetime(v, null);
                        String t;
                        synchronized (dateFormat) {
                            t = dateFormat.format(date);
                        }
                        entry.setValue(t);
                    } catch (Throwable e) {

                    }
                }
            }
        }

    }

    @Override
    protected void removeEmptyParameters(Map<String, Object> requestParameters) {
        List<String> removeKeys = new ArrayList<>();

        for (Map.Entry<String, Object> entry : requestParameters.entrySet()) {
            String key = entry.getKey();
            // Null and "" both count as empty here.
            String value = (String) entry.getValue();
            if (StringUtils.isEmpty(value)) {
                removeKeys.add(key);
            }
        }

        // Keys are removed after the loop, because removing them while iterating the entry set
        // would fail.
        for (String key : removeKeys) {
            requestParameters.remove(key);
        }

    }


    @Override
    public void buildNextPageRequest(Map<String, Object> requestParameters) {
        String url = (String) nextRequestContext.get("next");

        synchronized (pagePattern) {
            Matcher matcher = pagePattern.matcher(url);

            // For "...?limit=10&page=3" group 1 is "3". Without a match the page becomes the
            // integer -1.
            if (matcher.find()) {
                requestParameters.put("page", matcher.group(1));
            } else {
                requestParameters.put("page", -1);
            }
        }
    }

    @Override
    public void buildPrevPageRequest(Map<String, Object> requestParameters) {
        String cursor = (String) nextRequestContext.get("prev");

        synchronized (pagePattern) {
            Matcher matcher = pagePattern.matcher(cursor);

            if (matcher.find()) {
                requestParameters.put("page", matcher.group(1));
            } else {
                requestParameters.put("page", -1);
            }
        }
    }


    @Override
    protected Object getResponseEntity(CloseableHttpResponse httpResponse) throws IOException {
        // The body is read with this object's charset and returned as a JSON value.
        return toJson(httpResponse, this.charset);
    }
}
