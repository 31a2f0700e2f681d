/*
 * Data object backed by a DataServiceDescriptor that can be queried in pages. The page builders
 * update the request-parameter map between fetches.
 */
package org.gardavan.brackets.app;

import java.io.IOException;
import java.util.Map;

import org.gardavan.brackets.ds.StructedSolidDataObject;

public interface DataServiceObject extends StructedSolidDataObject {

	DataServiceDescriptor getDataServiceDescriptor();

	void buildNextPageRequest(Map<String, Object> requestParameters);

	void buildPrevPageRequest(Map<String, Object> requestParameters);

	AppResultSet query(Map<String, Object> requestParameters, int pageSize)
			throws IOException;
}
