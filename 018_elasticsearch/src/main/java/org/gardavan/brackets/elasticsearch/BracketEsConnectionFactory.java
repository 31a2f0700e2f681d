/*
 * Builds an Elasticsearch RestHighLevelClient from one connection-settings object.
 * createConnection turns the configured addresses into URLs, then into HttpHosts, and registers
 * two builder callbacks: one sets request timeouts, the other sets the IO thread count and
 * optional basic credentials. The callbacks capture the settings' Properties and read them only
 * when the builder invokes them, so a bad numeric value fails then, not at registration. A
 * malformed address is rethrown as an IllegalArgumentException.
 */
package org.gardavan.brackets.elasticsearch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BracketEsConnectionFactory {

	private static final Logger logger = LoggerFactory
			.getLogger(BracketEsConnectionFactory.class);
	
	public static final int DEFAULT_CONN_TIMEOUT = 5000;

	public static RestHighLevelClient createConnection(
			final BracketDBConnectionSettings connectionSettings) {
		try {
			List<URL> urls = buildUrls(connectionSettings);
			RestClientBuilder restClientBuilder = RestClient
					.builder(buildHttpHosts(urls));
			setRequestConfig(restClientBuilder, connectionSettings.getProps());
			setHttpClientConfig(restClientBuilder,
					connectionSettings.getAccountName(),
					connectionSettings.getPassword(),
					connectionSettings.getProps());
			return new RestHighLevelClient(restClientBuilder);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("address is invalid!", e);
		}
	}

	protected static List<URL> buildUrls(
			final BracketDBConnectionSettings connectionSettings)
			throws MalformedURLException {
		if (StringUtils.isNotEmpty(connectionSettings.getAddress())) {
			String address = connectionSettings.getAddress();
			if (address.charAt(address.length() - 1) == ',') {
				address = address.substring(0, address.length() - 1);
			}
			String[] addresses = address.split(",");
			// With several hosts, each entry is rewritten to a URL string and parsed by the array
			// overload. A single host is parsed directly into a one-element list.
			if (addresses.length > 1) {
				for (int i = 0; i < addresses.length; i++) {
					addresses[i] = String.format("http://%s:%d", addresses[i],
							connectionSettings.getPort());
				}
				return buildUrls(addresses);
			}
			URL url = new URL(String.format("http://%s:%d", addresses[0],
					connectionSettings.getPort()));
			List<URL> urls = new LinkedList<>();
			urls.add(url);
			return urls;
		} else {
			// Entries are parsed unchanged, so a bare "es1:9200" without a scheme makes new URL
			// throw MalformedURLException.
			String[] addresses = connectionSettings.getUrl().split(",");
			List<URL> urls = new ArrayList<>(addresses.length);
			for (String address : addresses) {
				urls.add(new URL(address));
			}
			return urls;
		}
	}

	/**
	 * Parses the already formatted strings in order. The first malformed one aborts the whole call
	 * with MalformedURLException.
	 */
	protected static List<URL> buildUrls(final String[] addresses)
			throws MalformedURLException {
		List<URL> urls = new ArrayList<>(addresses.length);
		for (int i = 0; i < addresses.length; i++) {
			urls.add(new URL(addresses[i]));
		}
		return urls;
	}

	/**
	 * Keeps the list order and copies host, port and scheme from each URL. A URL with no explicit
	 * port gives -1 from getPort.
	 */
	protected static HttpHost[] buildHttpHosts(final List<URL> urls) {
		HttpHost[] httpHosts = new HttpHost[urls.size()];
		int i = 0;
		for (URL url : urls) {
			httpHosts[i++] = new HttpHost(url.getHost(), url.getPort(),
					url.getProtocol());
		}
		return httpHosts;
	}

	/**
	 * Each of the three timeouts is applied only when its key is present. Absent keys leave the
	 * request-config builder's own defaults. Values go through Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException when the builder runs this callback.
	 */
	protected static void setRequestConfig(final RestClientBuilder builder,
			final Properties props) {
		builder.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {

			@Override
			public RequestConfig.Builder customizeRequestConfig(
					RequestConfig.Builder requestConfigBuilder) {

				// props.get sees only entries set directly on this Properties, not its default
				// table, so a timeout given only as a default is skipped.
				if (null != props
						.get(ElasticSearchConstant.CONNECTION_REQUEST_TIMEOUT)) {
					requestConfigBuilder
							.setConnectionRequestTimeout(Integer.valueOf(props
									.getProperty(ElasticSearchConstant.CONNECTION_REQUEST_TIMEOUT)));
				}

				if (null != props
						.get(ElasticSearchConstant.CONNECT_TIMEOUT)) {
					requestConfigBuilder.setConnectTimeout(Integer.valueOf(props
							.getProperty(ElasticSearchConstant.CONNECT_TIMEOUT)));
				}

				if (null != props
						.get(ElasticSearchConstant.SOCKET_TIMEOUT)) {
					requestConfigBuilder.setSocketTimeout(Integer.valueOf(props
							.getProperty(ElasticSearchConstant.SOCKET_TIMEOUT)));
				}
				return requestConfigBuilder;
			}
		});
	}

	/**
	 * Registers a callback that sets the IO reactor thread count when ioThreadCount is present.
	 * When the username is non-empty, a second registration wraps that callback and also installs
	 * basic credentials under AuthScope.ANY, so they are offered to every host. The password is
	 * passed through unchanged.
	 */
	protected static void setHttpClientConfig(final RestClientBuilder builder,
			final String username, final String password,
			final Properties props) {

		final RestClientBuilder.HttpClientConfigCallback ioConfigCallback = new RestClientBuilder.HttpClientConfigCallback() {

			@Override
			public HttpAsyncClientBuilder customizeHttpClient(
					HttpAsyncClientBuilder httpAsyncClientBuilder) {
				if (null != props.get(ElasticSearchConstant.IO_THREAD_COUNT)) {
					httpAsyncClientBuilder
							.setDefaultIOReactorConfig(IOReactorConfig
									.custom()
									.setIoThreadCount(
											Integer.valueOf(props
													.getProperty(ElasticSearchConstant.IO_THREAD_COUNT)))
									.build());
				}
				return httpAsyncClientBuilder;
			}
		};
		builder.setHttpClientConfigCallback(ioConfigCallback);

		if (StringUtils.isNotEmpty(username)) {
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(username, password));
			// the builder keeps only one callback, so the io settings are applied here as well
			builder.setHttpClientConfigCallback(httpAsyncClientBuilder -> ioConfigCallback
					.customizeHttpClient(httpAsyncClientBuilder)
					.setDefaultCredentialsProvider(credentialsProvider));
		}
	}
}
