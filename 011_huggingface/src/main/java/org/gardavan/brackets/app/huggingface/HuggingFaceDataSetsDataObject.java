/*
 * Acts as the directory of Hugging Face datasets. It holds no rows of its own and lists datasets
 * from a paged, optionally searched JSON listing. Each listed id becomes a
 * HuggingFaceDataSetDataObject whose descriptor is built by HuggingFaceAppSourceUtils under this
 * directory's URL, and which shares this object's broker. getResponseEntity parses responses into
 * JsonObject, and getDataSize reads a total count from the site's datasets-json listing.
 */
package org.gardavan.brackets.app.huggingface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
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
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.util.http.HttpClientHelper;

public class HuggingFaceDataSetsDataObject extends RestApiDataServiceObject {


    public HuggingFaceDataSetsDataObject(
            DataServiceDescriptor dataServiceDescriptor,
            RestAppBroker restAppBroker) {
        super(dataServiceDescriptor, restAppBroker);
        this.type = DataObjectType.DIRECTORY;
    }

    @Override
    protected Object getResponseEntity(CloseableHttpResponse httpResponse)
            throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        String text = EntityUtils.toString(entity);
        return new Gson().fromJson(text, JsonObject.class);
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters,
            DataPage page) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        // Overloads without a page default to page 1 with 30 items; without a pattern they use an
        // empty pattern, so no search is sent.
        DataPage dataPage = new DataPage(1, 30);
        return getChildren("", dataPage);
    }

    @Override
    public List<DataObject> getChildren(String namePattern) throws IOException {
        DataPage dataPage = new DataPage(1, 30);
        return getChildren(namePattern, dataPage);
    }

    @Override
    public List<DataObject> getChildren(DataObjectType type)
            throws IOException {
        DataPage dataPage = new DataPage(1, 30);
        return getChildren(type, dataPage);
    }

    @Override
    public List<DataObject> getChildren(DataPage dataPage) throws IOException {
        return getChildren("", dataPage);
    }

    @Override
    public List<DataObject> getChildren(String namePattern, DataPage dataPage)
            throws IOException {
        Map<String, Object> requestParameters = new HashMap<String, Object>();
        // A null or empty pattern adds no search parameter.
        if (StringUtils.isNotEmpty(namePattern))
            requestParameters.put("search", namePattern);
        // DataPage numbers pages from 1, but the p parameter counts from 0, so page 1 sends p=0
        // and page 3 sends p=2. The page size is not sent.
        requestParameters.put("p", dataPage.getPageNo() - 1);
        HttpUriRequest httpUriRequest = HttpClientHelper
                .buildHttpUriRequest(this.requestUrl,
                        RequestBuilder.create(this.requestMethod),
                        buildRestParams(requestParameters),
                        this.requestHeader, (HttpEntity) null,
                        this.charset);
        JsonObject responseEntity = (JsonObject) this.doRequest(
                httpUriRequest.getURI().toString(), httpUriRequest);

        LinkedList datasets = new LinkedList();
        // The listing must contain a datasets array. Each element's id becomes both the name and
        // the alias of a child descriptor.
        JsonArray jsonArray = responseEntity.get("datasets")
                .getAsJsonArray();

        for (JsonElement element : jsonArray) {
            JsonObject jsonObject = element.getAsJsonObject();
            String id = jsonObject.get("id").getAsString();
            DataServiceDescriptor dataServiceDescriptor = HuggingFaceAppSourceUtils
                    .createDataSetDescriptor(this.url, id);
            HuggingFaceDataSetDataObject dataSet = new HuggingFaceDataSetDataObject(
                    dataServiceDescriptor, restAppBroker);
            datasets.add(dataSet);
        }
        return datasets;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataObjectType getType() {
        return type;
    }

    @Override
    public long getDataSize() throws IOException {
        // The size comes from a fixed endpoint under the huggingface.url system property rather
        // than requestUrl. The only parameter is p=0, already in the URL, and numTotalItems is
        // read as an int.
        String url = System.getProperty("huggingface.url", "https://huggingface.co") + "/datasets-json?p=0";
        HttpUriRequest httpUriRequest = HttpClientHelper
                .buildHttpUriRequest(url,
                        RequestBuilder.create(this.requestMethod), null,
                        this.requestHeader, (HttpEntity) null, this.charset);

        JsonObject result = (JsonObject) this.doRequest(url, httpUriRequest);
        return result.get("numTotalItems").getAsInt();
    }

}
