/*
 * Provides a REST-based data source that calls loadDataServiceDescriptors with "censys" during
 * construction. For each descriptor it builds a CensysDataServiceObject and hands that object this
 * source as its broker.
 */
package org.gardavan.brackets.app.censys;

import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.app.DataServiceDescriptor;
import org.gardavan.brackets.app.rest.RestAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public class CensysAppSource extends RestAppSource {
	public CensysAppSource(DataSourceConnectionSettings settings,
			DataSourceContext context) {
		super(settings, context);
		loadDataServiceDescriptors("censys");
	}

	public AbstractDataServiceObject buildDataServiceObject(
			DataServiceDescriptor dataDescriptor) {
		// Matching uses the fully qualified class name, so moving or renaming
		// CensysDataServiceObject stops existing descriptors from matching.
		if (dataDescriptor.getPluginInterface().equals(
				CensysDataServiceObject.class.getName())) {
			return new CensysDataServiceObject(dataDescriptor, this);
		} else {
			// Any other plugin interface is rejected here.
			throw new UnsupportedOperationException();
		}
	}
}
