/*
 * Base for data sources backed by a stream service, where each channel becomes a child data
 * object. The constructor reads the connectionSettings group parameter from the inherited
 * configuration into StreamServiceConnectionSettings. getChildren walks the subclass's channels,
 * builds a URL for each channel, reads that channel's descriptor parameters as Properties and asks
 * the subclass to create the data object.
 */
package org.gardavan.brackets.ss;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.SSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;

public abstract class AbstractStreamServiceSource extends AbstractDataSource {

    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    public static final String PARAM_PROP_KEY = "key";

    public static final String PARAM_PROP_VALUE = "value";

    public static final String PARAM_PROPS = "props";

    /**
     * Set only by the settings-based constructor; the no-argument constructor leaves it null.
     */
    protected StreamServiceConnectionSettings connectionSettings;

    public AbstractStreamServiceSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        GroupParameter connectionSettingsParameter = (GroupParameter) configuration
                .getParameter(PARAM_CONNECTION_SETTINGS);
        // SSConfigurationUtils parses the parameter with the inherited auth settings service; the
        // parameter must be a GroupParameter, or the cast throws ClassCastException.
        this.connectionSettings = SSConfigurationUtils
                .readConnectionSettings(
                        (GroupParameter) configuration
                                .getParameter(PARAM_CONNECTION_SETTINGS),
                        getAuthSettingsService());
    }

    public AbstractStreamServiceSource() {
        super();
    }

    /**
     * Get child origin data objects.
     *
     * @return data objects
     * @throws IOException
     */
    @Override
    public List<DataObject> getChildren() throws IOException {
        List<DataObject> children = new LinkedList<DataObject>();
        for (String channel : getChannels()) {
            // The channel URL is the source URL and the channel name joined by a slash, so source
            // URL a and channel b give a/b.
            String channelUrl = String.format("%s/%s", getUrl(), channel);
            Properties properties = readChannelProperties(channelUrl);
            DataObject dataObject = createDataObject(channelUrl, properties);
            children.add(dataObject);
        }
        return children;
    }

    protected abstract DataObject createDataObject(String channelUrl, Properties properties);

    protected Properties readChannelProperties(String channelUrl) throws IOException {
        DataObjectDescriptor objectDescriptor = getDataObjectDescriptor(channelUrl);
        // A missing descriptor, or one without parameters, yields empty Properties, so
        // createDataObject never receives null from here.
        if (objectDescriptor != null && objectDescriptor.getParameters() != null) {
            return SSConfigurationUtils.readAsProperties(objectDescriptor.getParameters());
        }
        return new Properties();
    }

    protected abstract Set<String> getChannels();
}
