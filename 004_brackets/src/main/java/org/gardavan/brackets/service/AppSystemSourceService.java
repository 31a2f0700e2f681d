/*
 * Source contract for app-system sources, where each call names a stored source by id and a data
 * object by url. AppSystemSourceManager implements it by opening the source, resolving the url,
 * asking that object for children, rows, parameters, components or size, and then closing the
 * source.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;

public interface AppSystemSourceService extends BracketSourceService
{
	List<DataObject> getChildren(String id, String name, int pageNum,
	                             int pageSize) throws IOException;

	List<DataObject> getChildren(String id, String url, String name,
			int pageNum, int pageSize) throws IOException;

	List<DataObject> getData(String id, String url) throws IOException;

	PlRowSet getData(String id, String url,
			Map<String, Object> requestParameters) throws IOException;

	GroupParameter getParameters(String id, String url) throws IOException;

	List<CompoxDescriptor> getCompoxes(String id, String url)
			throws IOException;

	long getTotalSize(String id, String url) throws IOException;
}
