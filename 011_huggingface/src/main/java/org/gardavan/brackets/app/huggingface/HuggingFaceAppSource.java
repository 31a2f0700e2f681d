/*
 * Connects the data source framework to Hugging Face. The constructor loads the service
 * descriptors registered under "huggingface", and buildDataServiceObject turns a descriptor into
 * either the datasets directory object or the models directory object, keeping each one in a
 * field. getDataObject resolves a URL in two steps: first it looks for a matching existing child,
 * and then it builds a single dataset or model object from the text that follows the /DataSets/ or
 * /Models/ marker. That step uses the stored directory object's URL as the parent, so it needs the
 * matching directory object to have been built. initializeConnectionSettings reads the
 * authentication settings from the configuration's connectionSettings group.
 */
package org.gardavan.brackets.app.huggingface;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestAppSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

/**
 * HuggingFace数据源类
 */
public class HuggingFaceAppSource extends RestAppSource {
    public static final String DATASETS_URL_PATTERN = "/DataSets/";

    public static final String MODELS_URL_PATTERN = "/Models/";

    /**
     * Set when buildDataServiceObject receives the datasets descriptor. getDataObject uses its URL
     * as the parent of datasets it builds on demand.
     */
    protected AbstractDataServiceObject dataSetsObject;

    protected AbstractDataServiceObject modelsObject;

    public HuggingFaceAppSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        loadDataServiceDescriptors("huggingface");
    }

    @Override
    protected AbstractDataServiceObject buildDataServiceObject(
            DataServiceDescriptor dataServiceDescriptor) {
        // A descriptor is matched by comparing its plugin interface name with a class name. A
        // descriptor that names neither class raises UnsupportedOperationException.
        if (dataServiceDescriptor.getPluginInterface().equals(
                HuggingFaceDataSetsDataObject.class.getName())) {
            dataSetsObject = new HuggingFaceDataSetsDataObject(
                    dataServiceDescriptor, this);
            return dataSetsObject;
        }

        if (dataServiceDescriptor.getPluginInterface().equals(
                HuggingFaceModelsDataObject.class.getName())) {
            modelsObject = new HuggingFaceModelsDataObject(
                    dataServiceDescriptor, this);
            return modelsObject;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void initializeConnectionSettings() {
        // Only the first parameter named connectionSettings is used, and the cast requires it to
        // be a group. If there is no such parameter, authSettings is left unchanged.
        for (Parameterization parameterization : configuration.getParameters()) {
            if (parameterization.getName().equals("connectionSettings")) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                authSettings = AuthSettingsServiceUtils
                        .getAuthSettings(connSettings,
                                getAuthSettingsService());
                break;
            }
        }
    }

    @Override
    public DataObject getDataObject(String url) throws IOException {
        Validate.notEmpty(url, "url is empty!", new Object[0]);
        // If an existing child's URL matches exactly, that instance is returned before any new
        // object is built.
        for (DataObject dataObject : children) {
            if (url.equals(dataObject.getUrl())) {
                return dataObject;
            }
        }
        int index = url.indexOf(DATASETS_URL_PATTERN);
        if (index != -1) {
            // The id is everything after the first /DataSets/. For example, x/DataSets/owner/name
            // gives owner/name, which createDataSetDescriptor places under the datasets directory
            // URL.
            String id = url.substring(index + DATASETS_URL_PATTERN.length());
            return new HuggingFaceDataSetDataObject(
                    HuggingFaceAppSourceUtils.createDataSetDescriptor(
                            dataSetsObject.getUrl(), id), this);
        }

        // A URL without /DataSets/ is handled as a model URL, and its id is taken from after
        // /Models/ in the same way.
        index = url.indexOf(MODELS_URL_PATTERN);
        String id = url.substring(index + MODELS_URL_PATTERN.length());
        return new HuggingFaceModelDataObject(
                HuggingFaceAppSourceUtils.createModelDescriptor(
                        modelsObject.getUrl(), id), this);
    }

}
