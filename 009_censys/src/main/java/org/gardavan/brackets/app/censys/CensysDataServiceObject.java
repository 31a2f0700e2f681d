/*
 * Runs one REST call against the Censys service. The constructor copies the OAuth2 access token
 * into the Authorization request header. Paging reads a "next" or "prev" cursor from
 * nextRequestContext into the "cursor" parameter. Before a request, buildRequestUrl normalizes
 * "at_time", fills the URL template's placeholders from the parameters and then removes those
 * keys. Response bodies are read as JSON using the inherited charset.
 */
package org.gardavan.brackets.app.censys;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.lang.util.PropertyPlaceholder;

public class CensysDataServiceObject extends RestApiDataServiceObject {
	public CensysDataServiceObject(DataServiceDescriptor descriptor,
			RestAppBroker broker) {
		super(descriptor, broker);
		// Runs once per instance, after the superclass constructor has stored the broker.
		initializeRequestHeader();
	}

	protected void initializeRequestHeader() {
		// This cast assumes the broker holds OAuth2 settings; any other settings type throws
		// ClassCastException.
		OAuth2AuthSettings oauth2AuthSettings = (OAuth2AuthSettings) restAppBroker
				.getAuthSettings();
		// The token is stored exactly as returned, with no scheme prefix added.
		requestHeader.put("Authorization", oauth2AuthSettings.getAccessToken());
	}

	public void buildNextPageRequest(Map<String, Object> parameters) {
		String nextUrl = (String) nextRequestContext.get("next");
		parameters.put("cursor", nextUrl);
	}

	protected String buildRequestUrl(Map<String, Object> parameters) {
		// A null map leaves the template's placeholders unresolved.
		if (parameters == null) {
			return requestUrl;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		String atTime = (String) parameters.get("at_time");
		// If parsing fails, the original at_time value stays in the map unchanged. Both formats
		// use the JVM default time zone, and the trailing Z is a literal, so the clock fields are
		// carried over without any zone conversion.
		if (StringUtils.isNotEmpty(atTime)) {
			try {
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = sdf2.parse(atTime);
				atTime = sdf.format(date);
				parameters.put("at_time", atTime);
			} catch (ParseException e) {
			}
		}

		String ret = PropertyPlaceholder.resolvePlaceholders(requestUrl,
				parameters);
		List<String> params = PropertyPlaceholder.getPlaceholders(requestUrl,
				"${", "}");
		// Keys are removed only after resolution, so that values consumed by the URL are not left
		// in the map.
		for (String param : params) {
			parameters.remove(param);
		}
		return ret;
	}

	protected void removeEmptyParameters(Map<String, Object> parameters) {
		removeEmptyElements(parameters);
	}

	public void buildPrevPageRequest(Map<String, Object> parameters) {
		String prevUrl = (String) nextRequestContext.get("prev");
		parameters.put("cursor", prevUrl);
	}

	protected Object getResponseEntity(CloseableHttpResponse response)
			throws IOException {
		return toJson(response, charset);
	}
}
