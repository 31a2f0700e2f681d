/*
 * Directory node in a data service tree: it holds a URL and a mutable child list, which
 * AbstractAppSource fills as descriptors are placed under their package path.
 */
package org.gardavan.brackets.app;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class DataServiceDirectory extends AbstractDataObject {

	protected List<DataObject> dataServiceObjects = new LinkedList<DataObject>();

	public DataServiceDirectory(String url) {
		super(DataObjectType.DIRECTORY, url);
	}

	@Override
	public List<DataObject> getChildren() throws IOException {
		return dataServiceObjects;
	}
}
