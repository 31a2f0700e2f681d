/*
 * Represents the Hugging Face model catalogue as a directory node whose children are individual
 * models, loaded one page at a time. The listing methods build a models-json query URL, run it
 * through doRequest, read the "models" array and wrap each id in a HuggingFaceModelDataObject.
 * Each child carries the shared access token and proxy and a URL of this node's URL plus "/" and
 * the id. getDataSize reads the catalogue's total count and reports I/O failures as
 * BracketRuntimeException rather than as a checked exception.
 */
package org.gardavan.brackets.app.huggingface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.util.http.HttpProxy;

public class HuggingFaceModelDataObjects extends AbstractDataServiceObject {
	/**
	 * Substituted into the constructor's URL template and also used as the descriptor name, alias
	 * and display name.
	 */
	private String name = "Model";
	private String accessToken = "";
	private String url;
	private HttpProxy httpProxy;

	public HuggingFaceModelDataObjects(String accessToken, String url, HttpProxy httpProxy) {
		this.accessToken = accessToken;
		this.url = String.format(url, name);
		this.type = DataObjectType.DIRECTORY;
		super.name = name;
		DataServiceDescriptor dataServiceDescriptor = new DataServiceDescriptor(name);
		dataServiceDescriptor.setAlias(name);
		dataServiceDescriptor.setUrl(String.format(url, name));
		this.dataServiceDescriptor = dataServiceDescriptor;
		// Flags the node as having a very large child list, which the paged getChildren overloads
		// serve.
		this.dataServiceDescriptor.setHugeAmountOfChildren(true);
		this.httpProxy = httpProxy;
	}

	@Override
	public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) throws IOException {
		throw new UnsupportedOperationException();
	}

	public List<DataObject> getChildren() throws IOException {
		DataPage dataPage = new DataPage(1, 30);
		// Goes to the overload without a search term, so no search parameter is added at all.
		return getChildren(dataPage);
	}

	public List<DataObject> getChildren(String namePattern) throws IOException {
		DataPage dataPage = new DataPage(1, 30);
		return getChildren(namePattern, dataPage);
	}

	public List<DataObject> getChildren(String namePattern, DataPage dataPage) throws IOException {
		List<DataObject> datasets = new ArrayList<DataObject>();
		// A non-empty pattern is replaced by the full encoded "&search=..." fragment; an empty one
		// adds nothing to the URL.
		if (StringUtils.isNotEmpty(namePattern)){
			namePattern="&search="+URLEncoder.encode(namePattern, "UTF-8");
		}
		// the site counts pages from zero
		String url = String.format("https://huggingface.co/models-json?p=%s%s",dataPage.getPageNo()-1,namePattern);

		JsonObject result = doRequest(url, null, null);
		JsonArray jsonArray = result.get("models").getAsJsonArray();
		for (JsonElement element : jsonArray) {
			JsonObject jsonObject = element.getAsJsonObject();
			jsonObject.get("author").getAsString();

			String id = jsonObject.get("id").getAsString();
			String dataObjUrl = this.url + "/" + id;
			HuggingFaceModelDataObject dataSet = new HuggingFaceModelDataObject(accessToken, dataObjUrl, id, httpProxy);
			datasets.add(dataSet);
		}

		return datasets;
	}


	public List<DataObject> getChildren(DataObjectType type) throws IOException {
		DataPage dataPage = new DataPage(1, 30);
		return getChildren(type,dataPage);
	}

	public List<DataObject> getChildren(DataPage dataPage) throws IOException {
		List<DataObject> datasets = new ArrayList<DataObject>();
		// Same request as the search overload minus the filter; page 1 maps to p=0.
		String url = String.format("https://huggingface.co/models-json?p=%s",dataPage.getPageNo()-1);

		JsonObject result = doRequest(url, null, null);
		JsonArray jsonArray = result.get("models").getAsJsonArray();
		for (JsonElement element : jsonArray) {
			JsonObject jsonObject = element.getAsJsonObject();
			jsonObject.get("author").getAsString();

			String id = jsonObject.get("id").getAsString();
			String dataObjUrl = this.url + "/" + id;
			HuggingFaceModelDataObject dataSet = new HuggingFaceModelDataObject(accessToken, dataObjUrl, id, httpProxy);
			datasets.add(dataSet);
		}

		return datasets;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public DataObjectType getType() {
		return type;
	}


	protected JsonObject doRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
		CloseableHttpClient client = HttpClients.createDefault();

		// Parameters are form-encoded and appended after "?", which assumes the URL has no query
		// yet.
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			String str = EntityUtils.toString(new UrlEncodedFormEntity(nameValuePairs));
			url = url + "?" + str;
		}
		HttpGet request = new HttpGet(url);
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}

		// The proxy applies to this request only through its RequestConfig; without one the
		// default client connects directly.
		if (httpProxy != null) {
			HttpHost proxy = new HttpHost(httpProxy.getAddress(), httpProxy.getPort());
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			request.setConfig(config);
		}
		HttpResponse response = client.execute(request);

		HttpEntity entity = response.getEntity();

		String text = EntityUtils.toString(entity);
		// The body is parsed as one JSON object, from which callers read "models" or
		// "numTotalItems".
		JsonObject jo = new Gson().fromJson(text, JsonObject.class);

		return jo;
	}

	/**
	 * Unlike the dataset listing, the I/O failure is wrapped in an unchecked
	 * BracketRuntimeException, so this method declares no checked exception.
	 */
	public long getDataSize() {
		// Page 0 without a search filter, so the count is for the whole model catalogue.
		String url="https://huggingface.co/models-json?p=0";
		JsonObject result = null;
		try {
			result = doRequest(url, null, null);
			return  result.get("numTotalItems").getAsLong();
		} catch (IOException e) {
			throw new BracketRuntimeException(e);
		}
	}
}
