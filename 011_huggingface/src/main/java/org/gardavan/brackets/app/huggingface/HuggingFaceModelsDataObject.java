/*
 * Lists Hugging Face models as a directory of child data objects by querying a paged JSON endpoint
 * through the inherited REST request machinery. The getChildren overloads without a page fill in a
 * default page 1 of size 30 and delegate to the paged versions. The name-and-page version builds
 * the query, sends it through doRequest, and turns each entry of the returned "models" array into
 * a HuggingFaceModelDataObject that shares this object's broker. getResponseEntity parses each
 * response body into a Gson JsonObject, which the listing and getDataSize cast and read.
 * getDataSize separately fetches the total model count.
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
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.util.http.HttpClientHelper;

public class HuggingFaceModelsDataObject extends RestApiDataServiceObject {

    public HuggingFaceModelsDataObject(
            DataServiceDescriptor dataServiceDescriptor,
            RestAppBroker restAppBroker) {
        super(dataServiceDescriptor, restAppBroker);
        type = DataObjectType.DIRECTORY;
    }

    protected Object getResponseEntity(CloseableHttpResponse httpResponse)
            throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        // The whole body is read as text and parsed as a single JSON object, so the listing code
        // can read named fields from it.
        String text = EntityUtils.toString(entity);
        return new Gson().fromJson(text, JsonObject.class);
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<DataObject> getChildren() throws IOException {
        DataPage dataPage = new DataPage(1, 30);
        return getChildren(dataPage);
    }

    public List<DataObject> getChildren(String namePattern)
            throws IOException {
        DataPage dataPage = new DataPage(1, 30);
        return getChildren(namePattern, dataPage);
    }

    public List<DataObject> getChildren(String namePattern,
            DataPage dataPage) throws IOException {
        Map<String, Object> requestParameters = new HashMap<>();
        // An empty or null pattern adds no search parameter, and the listing comes back
        // unfiltered. getChildren(DataPage) relies on this by passing an empty string.
        if (StringUtils.isNotEmpty(namePattern)) {
            requestParameters.put("search", namePattern);
        }
        // DataPage numbers start at 1 while the p parameter starts at 0. Page 1 sends p=0, and
        // page 3 sends p=2. Only the page number goes into the query, not the page size.
        int page = dataPage.getPageNo() - 1;
        requestParameters.put("p", page);
        HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                requestUrl, RequestBuilder.create(requestMethod),
                buildRestParams(requestParameters), requestHeader,
                (HttpEntity) null, charset);
        // The full URI, including the query string built from the parameters, is handed to
        // doRequest together with the request.
        String requestUri = httpUriRequest.getURI().toString();
        JsonObject responseEntity = (JsonObject) doRequest(requestUri,
                httpUriRequest);
        List<DataObject> models = new LinkedList<>();
        // Each element is read as an object with a string id. That id and this object's url build
        // the child's descriptor, and the children keep the order of the response array.
        JsonArray modelArray = responseEntity.get("models").getAsJsonArray();
        DataServiceDescriptor dataServiceDescriptor;
        HuggingFaceModelDataObject model;
        String id;
        for (JsonElement modelElement : modelArray) {
            JsonObject modelObject = modelElement.getAsJsonObject();
            id = modelObject.get("id").getAsString();
            dataServiceDescriptor = HuggingFaceAppSourceUtils
                    .createModelDescriptor(url, id);
            model = new HuggingFaceModelDataObject(dataServiceDescriptor,
                    restAppBroker);
            models.add(model);
        }
        return models;
    }

    public List<DataObject> getChildren(DataObjectType type)
            throws IOException {
        DataPage dataPage = new DataPage(1, 30);
        return getChildren(type, dataPage);
    }

    public List<DataObject> getChildren(DataPage dataPage)
            throws IOException {
        return getChildren("", dataPage);
    }

    public long getDataSize() {
        // The base URL comes from the huggingface.url system property, with the public site as the
        // default. The request always asks for the first page and reads the numTotalItems field
        // from it.
        String url = System.getProperty("huggingface.url", "https://huggingface.co") + "/models-json?p=0";
        HttpUriRequest httpUriRequest;
        try {
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(url,
                    RequestBuilder.create(requestMethod), null, requestHeader,
                    (HttpEntity) null, charset);
            JsonObject result = (JsonObject) doRequest(url, httpUriRequest);
            return result.get("numTotalItems").getAsLong();
        } catch (IOException e) {
            // getDataSize declares no checked exception, so an I/O failure is wrapped and rethrown
            // as the unchecked BracketRuntimeException.
            throw new BracketRuntimeException(e);
        }
    }

}
