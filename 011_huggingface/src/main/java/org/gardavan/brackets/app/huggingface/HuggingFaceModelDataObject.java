/*
 * Represents one Hugging Face model as a structured REST data object, one per model id.
 * HuggingFaceModelsDataObject creates these objects when it lists models. The class fixes the
 * object's type and exposes an empty parameter group. Reading data and listing children throw
 * UnsupportedOperationException, and the response hook returns null. The object is therefore a
 * leaf that carries only its descriptor and broker.
 */
package org.gardavan.brackets.app.huggingface;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;

public class HuggingFaceModelDataObject extends RestApiDataServiceObject {

    public HuggingFaceModelDataObject(
            DataServiceDescriptor dataServiceDescriptor,
            RestAppBroker restAppBroker) {
        super(dataServiceDescriptor, restAppBroker);
        // The type is set after the super call so that STRUCTED is the value the object keeps,
        // unlike the DIRECTORY type of the model listing.
        super.setType(DataObjectType.STRUCTED);
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    protected Object getResponseEntity(CloseableHttpResponse httpResponse)
            throws IOException {
        // No response body is parsed for a single model, so this hook always yields null.
        return null;
    }

    public List<DataObject> getChildren() throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<DataObject> getChildren(String namePattern)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<DataObject> getChildren(DataObjectType type)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<DataObject> getChildren(DataPage dataPage)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<DataObject> getChildren(String namePattern,
            DataPage dataPage) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DataObject> getChildren(DataObjectType type, DataPage dataPage)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public GroupParameter getParameters() {
        // A new empty group is built on each call. The model declares no parameters, and a caller
        // that edits the result does not affect later calls.
        GroupParameter groupParameter = new GroupParameter();
        return groupParameter;
    }

}
