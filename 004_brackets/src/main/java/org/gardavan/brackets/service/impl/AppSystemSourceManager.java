/*
 * Serves app-system sources. Each public query loads the stored BracketSource by id, opens a live
 * AbstractAppSource through openSource, resolves a data object by url, and closes the source in a
 * finally block before returning. openSource reuses a pooled source by name, or builds one through
 * a factory that is loaded from the type's plugin descriptor and cached on first use. Url
 * resolution asks the source first and then searches the child tree. An unknown id yields null, 0
 * or an empty list, depending on the method.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.factory.DataSourceFactory;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.service.AppSystemSourceService;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor Exception makes checked exceptions such as IOException roll back the transaction
 * too, not only runtime exceptions.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class AppSystemSourceManager extends BaseBracketSourceManager
		implements AppSystemSourceService
{

	@Autowired
	protected BracketSourceRepository bracketSourceRepository;

  /**
   * Sets the inherited clazz field to BracketSource for use by the base manager.
   */
  public AppSystemSourceManager() {
    clazz = BracketSource.class;
  }

  /**
   * Children come from the source for the given name and page. An unknown id returns an empty
   * list, not null, unlike the url-based methods below.
   */
  @Override
	public List<DataObject> getChildren(String id, String name, int pageNum,
			int pageSize) throws IOException
	{
		DataPage dataPage = new DataPage(pageNum, pageSize);
		List<DataObject> list = new ArrayList<>();

		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				list = source.getChildren(name, dataPage);
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		// Deduplicates by name, with the later entry winning: children a1, b, a2 (where a1 and a2
		// share the name a) give b and a2. HashMap iteration also drops the source's original
		// order.
		Map<String, DataObject> distinct = new HashMap<>();
		for (DataObject dataObject : list) {
			distinct.put(dataObject.getName(), dataObject);
		}
		List<DataObject> result = new ArrayList<>();
		for (Map.Entry<String, DataObject> entry : distinct.entrySet()) {
			result.add(entry.getValue());
		}
		return result;
	}

	/**
	 * The returned source is cast to AbstractAppSource, so a pooled or built source of another
	 * kind fails here with ClassCastException.
	 */
	@Override
	public AbstractAppSource openSource(BracketSource bracketSource)
	{
		AbstractAppSource dataSource = (AbstractAppSource) dataSourcePoolService
				.open(bracketSource.getName());
		if (dataSource == null) {
			DataSourceFactory factory = datasourceFactoryBuilder
					.getFactory(bracketSource.getSourceType());
			// With no factory registered for this source type, one is loaded from the type's
			// descriptor and stored in the builder, so later opens of the same type skip the
			// plugin load.
			if (factory == null) {
				DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister
						.getDescriptor(bracketSource.getSourceType());

				factory = pluginBuilderHelper
						.loadDependencies(dataSourceDescriptor);

				datasourceFactoryBuilder.addFactory(bracketSource.getSourceType(), factory);
			}
			DataSourceConnectionSettings settings = prepareSettings(
					bracketSource);
			// The shared dataSourceContext is passed in so the opened source can look up auth
			// settings and proxies.
			dataSource = (AbstractAppSource) dataSourcePoolService
					.open(factory, settings, dataSourceContext);
		}
		return dataSource;
	}


	/**
	 * Returns null when the id is unknown or the url resolves to nothing, so callers must check
	 * for null, unlike the first getChildren overload.
	 */
	@Override
	public List<DataObject> getChildren(String id, String url, String name,
			int pageNum, int pageSize) throws IOException
	{
		DataPage dataPage = new DataPage(pageNum, pageSize);
		List<DataObject> list = null;
		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				// The full top-level child list is fetched only to serve as the fallback tree for
				// url lookup.
				List<DataObject> children = source.getChildren();
				DataObject dataObject = getDataObject(source, url, children);
				list = dataObject != null ? dataObject.getChildren(name, dataPage) : null;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return list;
	}

	/**
	 * Returns the children of the object at url (the url's own sub-objects), not rows; null if the
	 * id or url is not found.
	 */
	@Override
	public List<DataObject> getData(String id, String url) throws IOException
	{
		List<DataObject> list = null;
		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				List<DataObject> children = source.getChildren();
				DataObject dataObject = getDataObject(source, url, children);
				list = dataObject != null ? dataObject.getChildren() : null;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return list;
	}

	@Override
	public PlRowSet getData(String id, String url,
			Map<String, Object> requestParameters) throws IOException
	{
		PlRowSet rowSet = null;
		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				List<DataObject> children = source.getChildren();
				// The resolved object is cast to AbstractDataServiceObject, so a url naming any
				// other kind of DataObject throws ClassCastException.
				AbstractDataServiceObject dataObject = (AbstractDataServiceObject) getDataObject(
						source, url, children);
				// Request parameters are passed with null as the second argument, and the result
				// is cast to PlRowSet.
				rowSet = dataObject != null ? (PlRowSet) dataObject.getData(requestParameters, null) : null;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return rowSet;
	}

	@Override
	public GroupParameter getParameters(String id, String url)
			throws IOException
	{
		GroupParameter groupParameter = null;
		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				List<DataObject> children = source.getChildren();
				DataObject dataObject = getDataObject(source, url, children);
				groupParameter = dataObject != null ? dataObject.getParameters() : null;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return groupParameter;
	}

	@Override
	public List<CompoxDescriptor> getCompoxes(String id, String url)
			throws IOException
	{
		List<CompoxDescriptor> compoxes = null;
		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				List<DataObject> children = source.getChildren();
				DataObject dataObject = getDataObject(source, url, children);
				compoxes = dataObject != null ? dataObject.getCompoxDescriptors() : null;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return compoxes;
	}

	/**
	 * Both an unknown id and an unresolved url give 0, which callers cannot tell apart from an
	 * empty object.
	 */
	@Override
	public long getTotalSize(String id, String url) throws IOException
	{

		Optional<BracketSource> optional = bracketSourceRepository
				.findById(id);
		if (optional.isPresent()) {
			AbstractAppSource source = null;
			try {
				source = openSource(optional.get());
				List<DataObject> children = source.getChildren();
				DataObject dataObject = getDataObject(source, url, children);
				// Returning from inside try still runs the finally block, so the source is closed
				// before the size reaches the caller.
				return dataObject != null ? dataObject.getDataSize() : 0;
			} finally {
				if (source != null) {
					source.close();
				}
			}
		}
		return 0;
	}

	/**
	 * Asks the source to resolve the url directly; only when that gives null is the child list
	 * searched.
	 */
	private DataObject getDataObject(AbstractAppSource source, String url,
			List<DataObject> children) throws IOException
	{
		DataObject object = source.getDataObject(url);
		return object != null ? object : getDataObject(url, children);
	}

	/**
	 * Tree search by exact url match. The current level is scanned in full, so if two siblings
	 * share a url the last one wins; only when no sibling matches does it descend, depth first.
	 */
	private DataObject getDataObject(String url, List<DataObject> children)
			throws IOException
	{
		DataObject object = null;
		for (DataObject dataObject : children) {
			if (dataObject.getUrl().equals(url)) {
				object = dataObject;
			}
		}
		if (object == null) {
			// search nested children until a match is found
			for (DataObject dataObject : children) {
				// The object == null guard stops descent into later siblings once a nested match
				// is found, so the first match in depth-first order is returned.
				if (object == null && dataObject.getChildren() != null
						&& !dataObject.getChildren().isEmpty()) {
					object = getDataObject(url, dataObject.getChildren());
				}
			}
		}
		return object;
	}
}
