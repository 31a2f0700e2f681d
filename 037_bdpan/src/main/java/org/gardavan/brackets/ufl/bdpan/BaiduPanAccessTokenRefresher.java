/*
 * Renews an OAuth2 access token by sending the refresh token, client id and client secret from the
 * settings' refresh properties to Baidu's OAuth token endpoint. On success it stores the new
 * access token and replaces the refresh token when the response carries one. It also records the
 * expiry as an absolute epoch-millisecond time. The passed settings object is changed in place and
 * returned, whether or not a request was made.
 */
package org.gardavan.brackets.ufl.bdpan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiduPanAccessTokenRefresher implements AccessTokenRefresher {

	private static final Logger logger = LoggerFactory.getLogger(BaiduPanAccessTokenRefresher.class);

	@Override
	public AuthSettings refresh(AuthSettings authSettings, Map<String, Object> accountContext) {
		// The cast throws ClassCastException for any settings type other than OAuth2AuthSettings.
		OAuth2AuthSettings oAuth2AuthSettings = (OAuth2AuthSettings) authSettings;
		Properties refreshProps = oAuth2AuthSettings.getRefreshProps();
		String refreshToken = refreshProps.getProperty("refreshToken");
		String clientId = refreshProps.getProperty("clientId");
		String clientSecret = refreshProps.getProperty("clientSecret");
		// If any of the three values is null or empty, no request is sent and the settings come
		// back unchanged.
		if (StringUtils.isNotEmpty(refreshToken) && StringUtils.isNotEmpty(clientId)
				&& StringUtils.isNotEmpty(clientSecret)) {
			String grantType = "refresh_token";
			String url = String.format(
					"https://openapi.baidu.com/oauth/2.0/token?grant_type=%s&refresh_token=%s&client_id=%s&client_secret=%s",
					grantType, refreshToken, clientId, clientSecret);
			try {
				// A response without access_token or expires_in makes get(...) return null, and
				// the resulting NullPointerException is not caught below.
				JsonObject result = doGet(url);
				oAuth2AuthSettings.setAccessToken(result.get("access_token").getAsString());
				// The stored refresh token is kept when the field is absent or JSON null, so later
				// refreshes reuse the old one.
				if (result.has("refresh_token") && !result.get("refresh_token").isJsonNull()) {
					refreshProps.setProperty("refreshToken", result.get("refresh_token").getAsString());
				}
				// Access Token的有效期(秒数)
				int expire = result.get("expires_in").getAsInt();
				
				// The expiry is now plus expires_in seconds; for example, 3600 at 10:00 gives
				// 11:00, which is stored in milliseconds via getTime().
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.SECOND, expire);
				oAuth2AuthSettings.setRefreshPropsExpiredTime(calendar.getTime().getTime());
			} catch (URISyntaxException | IOException e) {
				// The failure is only logged. The caller gets the settings with the previous
				// access token, since no field is set before doGet succeeds.
				logger.error("bdpan AccessTokenRefresher failed", e);
			}
		}
		return oAuth2AuthSettings;
	}

	/**
	 * Builds the URI, sends a GET, reads the whole body as UTF-8 and parses it. The cast fails
	 * unless the body is a JSON object. Being protected, it can be overridden to supply responses.
	 */
	protected JsonObject doGet(String url) throws URISyntaxException, IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		URIBuilder builder = new URIBuilder(url);
		URI uri = builder.build();
		HttpGet httpGet = new HttpGet(uri);
		CloseableHttpResponse response = httpclient.execute(httpGet);
		byte[] bytes = IOUtils.toByteArray(response.getEntity().getContent());
		String data = new String(bytes, "utf-8");
		JsonParser jsonParser = new JsonParser();
		return (JsonObject) jsonParser.parse(data);
	}

}
