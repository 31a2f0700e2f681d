/*
 * Holds two descriptor templates, one for datasets and one for models. Both are read once, when
 * the class loads, from the huggingface/dataSet.xml and huggingface/model.xml classpath resources.
 * The create methods build per-item descriptors from these templates, each taking the item id as
 * its name and alias and a URL made of the parent URL, a slash and the id. Model descriptors also
 * get a source link. A failure reading either resource is rethrown as BracketRuntimeException from
 * the static initializer, so class initialization fails.
 */
package org.gardavan.brackets.app.huggingface;

import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.DataServiceDescriptorFormater;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.util.xml.DefaultDocumentFormater;

public abstract class HuggingFaceAppSourceUtils {
    protected static DataServiceDescriptor dataSetDescriptor;

    protected static DataServiceDescriptor modelDescriptor;

    static {
        loadDataServiceDescriptors();
    }

    protected static void loadDataServiceDescriptors() {
        DefaultDocumentFormater defaultDocumentFormater = new DefaultDocumentFormater();
        DataServiceDescriptorFormater formater = new DataServiceDescriptorFormater();
        defaultDocumentFormater.setFormater(formater);
        ResourceLoader resourceLoader = new DefaultResourceLoader(
                HuggingFaceAppSourceUtils.class.getClassLoader());

        Resource resource = resourceLoader
                .getResource("classpath:/huggingface/dataSet.xml");
        try {
            // One formater is reused for both resources, so its descriptor must be read right
            // after each import, before the next resource replaces it.
            defaultDocumentFormater.importObject(resource.getInputStream());
            dataSetDescriptor = formater.getDataServiceDescriptor();

            resource = resourceLoader
                    .getResource("classpath:/huggingface/model.xml");
            defaultDocumentFormater.importObject(resource.getInputStream());
            modelDescriptor = formater.getDataServiceDescriptor();
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    public static DataServiceDescriptor createDataSetDescriptor(String parentUrl, String id) {
        DataServiceDescriptor dataServiceDescriptor = new DataServiceDescriptor(
        		HuggingFaceAppSourceUtils.dataSetDescriptor);
        dataServiceDescriptor.setName(id);
        dataServiceDescriptor.setAlias(id);
        // For example, parent URL p/DataSets and id owner/name give p/DataSets/owner/name.
        dataServiceDescriptor.setUrl(String.format("%s/%s", parentUrl, id));
        return dataServiceDescriptor;
    }

    public static DataServiceDescriptor createModelDescriptor(String parentUrl, String id) {
        DataServiceDescriptor dataServiceDescriptor = new DataServiceDescriptor(
        		HuggingFaceAppSourceUtils.modelDescriptor);
        dataServiceDescriptor.setName(id);
        dataServiceDescriptor.setAlias(id);
        dataServiceDescriptor.setUrl(String.format("%s/%s", parentUrl, id));
        // The link base comes from the huggingface.url system property, falling back to the public
        // site, and is joined to the id with a slash.
        dataServiceDescriptor.setSourceLink(String.format("%s/%s", System.getProperty("huggingface.url", "https://huggingface.co"), id));
        return dataServiceDescriptor;
    }

}
