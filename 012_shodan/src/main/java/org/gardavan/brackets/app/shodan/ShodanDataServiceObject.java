/*
 * Sends Shodan REST requests through the inherited REST machinery and authenticates by adding the
 * OAuth2 access token as the "key" parameter. Responses are parsed as JSON. A top-level "error"
 * field makes getResponseEntity throw and makes getErrorMessage return that field's text. Paging
 * moves an integer "page" parameter up or down and never lets it drop below 1.
 */
package org.gardavan.brackets.app.shodan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

/**
 * ShodanDataServiceObject是Shodan数据服务的对象
 *
 */
public class ShodanDataServiceObject extends RestApiDataServiceObject {

    protected String accessToken;

    public ShodanDataServiceObject(DataServiceDescriptor dataServiceDescriptor,
                                   RestAppBroker restAppBroker) {
        super(dataServiceDescriptor, restAppBroker);
        // The cast requires the broker's auth settings to be OAuth2 and otherwise fails with
        // ClassCastException. The token is read once here, so this object keeps whatever value it
        // had at construction.
        OAuth2AuthSettings authSettings = (OAuth2AuthSettings) restAppBroker.getAuthSettings();
        accessToken = authSettings.getAccessToken();
    }

    @Override
    protected void fillRequestParameters(Map<String, Object> requestParameters,
                                         DataPage page) {
        // Only the key is added and the page argument is ignored. The paging methods unbox the
        // "page" entry and fail if it is missing.
        requestParameters.put("key", accessToken);
    }

    @Override
    protected String getErrorMessage(CloseableHttpResponse httpResponse) {
        try {
            JsonObject jo = toJson(httpResponse, charset);
            JsonElement je = jo.get("error");
            // Both a missing "error" field and an unreadable body give the placeholder "n/a".
            if (je == null) {
                return "n/a";
            }
            return je.getAsString();
        } catch (IOException e) {
            return "n/a";
        }

    }

    @Override
    protected Object getResponseEntity(CloseableHttpResponse httpResponse)
            throws IOException {
        JsonObject jo = toJson(httpResponse, charset);
        JsonElement je = jo.get("error");
        // Any body carrying an "error" field counts as a failure whatever the HTTP status, and the
        // message names the request url.
        if (je != null) {
            throw new BracketRuntimeException(String.format(
                    "Request url(%s) failed! Reason : %s", url, je.getAsString()));

        }
        return jo;
    }

    @Override
    public void buildNextPageRequest(Map<String, Object> requestParameters) {
        // The value must be an Integer for the cast; for example, page 3 becomes 4.
        int page = (int) requestParameters.get("page");
        requestParameters.put("page", page + 1);
    }

    @Override
    public void buildPrevPageRequest(Map<String, Object> requestParameters) {
        int page = (int) requestParameters.get("page");
        // Decrements and clamps the page: 3 becomes 2, and 1 stays at 1.
        if (--page < 1) {
            page = 1;
        }
        requestParameters.put("page", page);
    }

}
