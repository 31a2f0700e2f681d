/*
 * Represents one Hugging Face dataset as a tabular leaf object backed by the datasets server.
 * Column metadata comes from the features array of a response. getData fetches a window of rows
 * chosen by config, split, offset and length, and converts them into a row set typed by those
 * columns. getParameters and getCompoxDescriptors are built lazily from the descriptor's XML, with
 * placeholders filled by live calls to the is-valid and splits endpoints. Their results, like the
 * column metadata, are cached in fields. Every request sends the OAuth2 access token as the
 * Authorization header, and most failures are wrapped in BracketRuntimeException.
 */
package org.gardavan.brackets.app.huggingface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.util.EntityUtils;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.json.JsonConvertor;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.footstone.sightx.util.CompoxUtils;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.xml.XmlAccessException;

/**
 * HugginFace数据集类
 */
public class HuggingFaceDataSetDataObject extends RestApiDataServiceObject {
    /**
     * Cached result of getParameters. Once it is set, isQueryable is not called again.
     */
    protected GroupParameter groupParameter;

    /**
     * Cached compox descriptors with the config and split placeholders resolved. It stays null if
     * the descriptor has none, so the lookup repeats on each call.
     */
    protected List<CompoxDescriptor> compoxDescriptors;

    public HuggingFaceDataSetDataObject(DataServiceDescriptor dataServiceDescriptor,
			RestAppBroker restAppBroker) {
		super(dataServiceDescriptor, restAppBroker);
		this.type = DataObjectType.STRUCTED;
		// The inherited header map can be null here, so one is created before the token is added.
		if (this.requestHeader == null) {
			this.requestHeader = new HashMap<>();
		}
		// The cast requires the broker's auth settings to be OAuth2 settings. The raw access token
		// is sent as the header value.
		this.requestHeader.put("Authorization",
				((OAuth2AuthSettings) restAppBroker.getAuthSettings())
						.getAccessToken());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.gardavan.brackets.app.rest.RestApiDataServiceObject#
	 * getResponseEntity(org.apache.http.client.methods.CloseableHttpResponse)
	 */
	@Override
	protected Object getResponseEntity(CloseableHttpResponse httpResponse)
			throws IOException {
		HttpEntity entity = httpResponse.getEntity();
		// The whole body is read as text and parsed into a JsonObject. The casts after doRequest
		// in this class expect that type.
		String text = EntityUtils.toString(entity);
		return new Gson().fromJson(text, JsonObject.class);
	}

	@Override
	public PlRowSet getData(Map<String, Object> requestParameters,
			DataPage page) throws IOException {
		String config = (String) requestParameters.get("config");
		String split = (String) requestParameters.get("split");
		// By default the first 100 rows are requested. Offset and length go through
		// String.valueOf, so numbers and numeric strings both work; any other text throws
		// NumberFormatException.
		long offset = 0;
		long length = 100;
		if (requestParameters.get("offset") != null) {
			offset = Long
					.parseLong(String.valueOf(requestParameters.get("offset")));
		}
		if (requestParameters.get("length") != null) {
			length = Long
					.parseLong(String.valueOf(requestParameters.get("length")));
		}

		Map<String, String> params = new HashMap<>();
		params.put("dataset", this.name);
		params.put("config", config);
		params.put("split", split);
		params.put("offset", String.valueOf(offset));
		params.put("length", String.valueOf(length));

		try {
			// The query is built against this.requestUrl. Any failure, whether in building the
			// request, the HTTP call or the conversion, is rethrown as BracketRuntimeException.
			HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
					this.requestUrl, RequestBuilder.create(requestMethod),
					params, this.requestHeader, (HttpEntity) null, this.charset);
			JsonObject result = (JsonObject) this.doRequest(
					httpUriRequest.getURI().toString(), httpUriRequest);
			return this.toPlRowSet(result);
		} catch (Exception e) {
			throw new BracketRuntimeException(e);
		}
	}

	protected PlRowSet toPlRowSet(JsonObject result) {
		// Rebuilding the columns from this response also replaces the cached columnSetMetadata.
		ColumnSetMetadata columnSetMetadata = toColumnSetMetadata(result);
		DataType[] dataTypes = ColumnSetMetadataUtils
				.extractDataTypes(columnSetMetadata);
		PlRowSet plRowSet = new GeneralPlRowSet(
				this.name, columnSetMetadata);
		
		JsonArray rows = result.get("rows").getAsJsonArray();
		for (JsonElement element : rows) {
			// Each entry of rows holds its values under a row key.
			JsonObject rowObj = element.getAsJsonObject().get("row").getAsJsonObject();
			int i = 0;
			Object[] row = new Object[rowObj.entrySet()
					.size()];
			// Values are matched to columns by position: the i-th key of the row object takes the
			// i-th feature's type. This assumes row keys come in the same order as the features;
			// Gson keeps object keys in the order they were parsed.
			for (Map.Entry<String, JsonElement> entry : rowObj.entrySet()) {
				row[i] = JsonConvertor.getJsonValue(entry.getValue(), dataTypes[i]);;
				i++;
			}
			plRowSet.addRow(row);
		}

		return plRowSet;
	}

	@Override
	public List<DataObject> getChildren() throws IOException {
		// A dataset is a leaf, so every getChildren variant returns a new empty list.
		return new ArrayList<>();
	}

	@Override
	public List<DataObject> getChildren(String namePattern) throws IOException {
		return new ArrayList<>();
	}

	@Override
	public List<DataObject> getChildren(DataObjectType type)
			throws IOException {
		return new ArrayList<>();
	}

	@Override
	public List<DataObject> getChildren(DataPage dataPage) throws IOException {
		return new ArrayList<>();
	}

	@Override
	public List<DataObject> getChildren(String namePattern, DataPage dataPage)
			throws IOException {
		return new ArrayList<>();
	}

	@Override
	public List<DataObject> getChildren(DataObjectType type, DataPage dataPage)
			throws IOException {
		return new ArrayList<>();
	}

	@Override
	public GroupParameter getParameters() {
		if (this.groupParameter != null) {
			return this.groupParameter;
		}
		try {
			// The parameters are turned into XML text so the query_button placeholder can be
			// substituted, and the result is then parsed back into a new group.
			String xmlString = ParameterUtils.toXmlString(
					this.dataServiceDescriptor.getParameters().getParameters());
			Map<String, String> placeholders = new HashMap<String, String>();
			// This triggers a network call on the first getParameters call. The placeholder
			// becomes true or false.
			placeholders.put("query_button", String.valueOf(isQueryable()));
			xmlString = PropertyPlaceholder.resolvePlaceholders(xmlString,
					placeholders);
			this.groupParameter = new GroupParameter();
			this.groupParameter.getParameters()
					.addAll(ParameterUtils.fromXmlString(xmlString));
			return this.groupParameter;
		} catch (XmlAccessException e) {
			throw new BracketRuntimeException(e);
		}

	}

	protected boolean isQueryable() {
		try {
			// The base URL comes from the huggingface.datasets.url system property, defaulting to
			// the public datasets server.
			String validUrl = System.getProperty("huggingface.datasets.url", "https://datasets-server.huggingface.co") + "/is-valid";
			Map<String, String> requestParameters = new HashMap<>();
			requestParameters.put("dataset", this.name);

			HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
					validUrl, RequestBuilder.create(requestMethod),
					requestParameters, this.requestHeader, (HttpEntity) null,
					this.charset);
			JsonObject result = (JsonObject) this.doRequest(
					validUrl, httpUriRequest);
			// If the response has no viewer field, get returns null, and the resulting
			// NullPointerException is wrapped below.
			return result.get("viewer").getAsBoolean();
		} catch (Exception e) {
			throw new BracketRuntimeException(e);
		}
	}

	@Override
	public List<CompoxDescriptor> getCompoxDescriptors() {
		if (this.compoxDescriptors != null) {
			return this.compoxDescriptors;
		}
		this.compoxDescriptors = this.dataServiceDescriptor
				.getCompoxDescriptors();
		// Placeholders are resolved, and the splits endpoint is called, only when the descriptor
		// has compox descriptors. The list is converted to XML, filled in and parsed back.
		if (this.compoxDescriptors != null
				&& this.compoxDescriptors.size() != 0) {
			Map<String, String> compoxPlaceholders = buildCompoxPlaceholders();
			try {
				String xmlString = CompoxUtils.list2XmlString(this.compoxDescriptors);
				xmlString = PropertyPlaceholder.resolvePlaceholders(xmlString, compoxPlaceholders);
				this.compoxDescriptors = CompoxUtils.xmlString2List(xmlString);
			} catch (XmlAccessException e) {
				throw new BracketRuntimeException(e);
			}
			return this.compoxDescriptors;
		} else {
			return this.compoxDescriptors;
		}
	}

	protected Map<String, String> buildCompoxPlaceholders() {
		String splitsUrl = System.getProperty("huggingface.datasets.url", "https://datasets-server.huggingface.co") + "/splits";
		Map<String, String> requestParameters = new HashMap<>();
		requestParameters.put("dataset", this.name);
		try {
			HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
					splitsUrl, RequestBuilder.create(requestMethod),
					requestParameters, this.requestHeader, (HttpEntity) null,
					this.charset);
			JsonObject result = (JsonObject) this.doRequest(
					splitsUrl, httpUriRequest);
			// Configs and splits are collected as separate lists without duplicates, in first-seen
			// order. For example, entries (a, train), (a, test) and (b, train) give configs [a, b]
			// and splits [train, test], so the split choices are not tied to a particular config.
			JsonArray splitsArray = result.get("splits").getAsJsonArray();
			List<String> configs = new LinkedList<>();
			List<String> splits = new LinkedList<>();
			for (JsonElement e : splitsArray) {
				String config = e.getAsJsonObject().get("config").getAsString();
				if (!configs.contains(config)) {
					configs.add(config);
				}
				String split = e.getAsJsonObject().get("split").getAsString();
				if (!splits.contains(split)) {
					splits.add(split);
				}
			}
			Map<String, String> compoxPlaceholders = new HashMap<>();
			// Each list becomes the JSON text that replaces its placeholder in the compox XML.
			compoxPlaceholders.put("config", toPlaceholderValue(configs));
			compoxPlaceholders.put("split", toPlaceholderValue(splits));
			return compoxPlaceholders;
		} catch (Exception e) {
			throw new BracketRuntimeException(e);
		}
	}

	protected String toPlaceholderValue(List<String> values) {
		// Each value becomes an object whose label and value are both that value. For example, [x]
		// gives a JSON array with one object, label x and value x.
		List<Map<String, String>> mapList = new LinkedList<>();
		for(String value : values) {
			Map<String, String> map = new HashMap<>();
			map.put("label", value);
			map.put("value", value);
			mapList.add(map);
		}
		return new Gson().toJson(mapList);
	}

	@Override
	public void buildNextPageRequest(Map<String, Object> requestParameters) {
		// A missing offset defaults to 0 and a missing length to 100. For example, offset 200 with
		// length 100 moves to 300, and the new offset is stored as a Long.
		long offset = Long.parseLong(String.valueOf(requestParameters.getOrDefault("offset", 0)));
		long length = Long.parseLong(String.valueOf(requestParameters.getOrDefault("length", 100)));
		requestParameters.put("offset", offset + length);
	}

	@Override
	public void buildPrevPageRequest(Map<String, Object> requestParameters) {
		long offset = Long.parseLong(String.valueOf(requestParameters.getOrDefault("offset", 0)));
		long length = Long.parseLong(String.valueOf(requestParameters.getOrDefault("length", 100)));
		// Stepping back is clamped at zero: offset 50 with length 100 gives -50, which is stored
		// as 0.
		offset -= length;
		if (offset < 0) {
			offset = 0;
		}
		requestParameters.put("offset", offset);
	}

	@Override
	public ColumnSetMetadata getColumnSetMetadata(String objectUrl)
			throws IOException {
		// Once metadata is cached, whether here or by toPlRowSet, objectUrl is ignored.
		if (this.columnSetMetadata != null) {
			return this.columnSetMetadata;
		}
		// objectUrl is expected to hold the config and the split joined by &, as in default&train.
		String[] segs = StringUtils.split(objectUrl, "&");
		String config = segs[0];
		String split = segs[1];
		// Unlike the other request methods here, this one does not wrap exceptions in
		// BracketRuntimeException.
		String url = System.getProperty("huggingface.datasets.url", "https://datasets-server.huggingface.co") + "/first-rows";
		Map<String, String> requestParameters = new HashMap<>();
		requestParameters.put("dataset", this.name);
		requestParameters.put("config", config);
		requestParameters.put("split", split);
		HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
				url, RequestBuilder.create(requestMethod),
				requestParameters, this.requestHeader, (HttpEntity) null,
				this.charset);
		JsonObject result = (JsonObject) this.doRequest(url, httpUriRequest);
		return this.toColumnSetMetadata(result);
	}

	protected ColumnSetMetadata toColumnSetMetadata(JsonObject result) {
		// The cached metadata is replaced on every call.
		this.columnSetMetadata = new GeneralColumnSetMetadata("/");
		JsonArray features = result.get("features").getAsJsonArray();
		List<ColumnMetadata> columns = new ArrayList<>(features.size());
		for (JsonElement element : features) {
			JsonObject feature = element.getAsJsonObject();
			ColumnMetadata columnMetadata = new GeneralColumnMetadata();
			columnMetadata.setName(feature.get("name").getAsString());
			// Each feature must have a type object with a dtype string. The raw dtype is kept as
			// the original type.
			String dtype = feature.get("type").getAsJsonObject().get("dtype")
					.getAsString();
			columnMetadata.setOriginalType(dtype);
			columnMetadata.setType(getColumnType(dtype));
			columns.add(columnMetadata);
		}
		this.columnSetMetadata.setColumns(columns);
		return this.columnSetMetadata;
	}

	protected DataType getColumnType(String dtype) {
		// Only bool and integer get their own types. string and any other dtype, such as int64 or
		// float32, map to the string type.
		switch (dtype) {
		case "bool":
			return DataTypeUtils.BOOLEAN_TYPE;
		case "integer":
			return DataTypeUtils.INTEGER_TYPE;
		case "string":
		default:
			return DataTypeUtils.STRING_TYPE;
		}
	}

}
