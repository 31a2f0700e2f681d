/*
 * Reads broker settings from the connection's group parameter, then sets the inherited
 * uniformFileBroker to an AzureUFLBroker built from their URL, base directory and property
 * parameters. Because this runs after the super constructor, any broker left there by that
 * constructor is overwritten.
 */
package org.gardavan.brackets.ufl.azure;

import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.fs.FileSystemSource;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;

/**
 * Azure数据源: 文件操作由FileSystemSource交给AzureUFLBroker
 */
public class AzureSource extends FileSystemSource {

	public AzureSource(DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		super(connectionSettings, dataSourceContext);
		UflBrokerConfiguration uflBrokerConfiguration = FSConfigurationUtils
				.readUflBrokerConfiguration(connectionSettings.getGroupParameter());
		uniformFileBroker = new AzureUFLBroker(uflBrokerConfiguration.getUrl(),
				uflBrokerConfiguration.getBaseDir(),
				uflBrokerConfiguration.getPropParams());
	}
}
