/*
 * Builds an in-memory tree of data service objects from descriptor XML files on the classpath,
 * with this source as the root. loadDataServiceDescriptors scans a package for dsd_ files and
 * parses each one through defaultDocumentFormater, whose formatter is set to formater. It then
 * places each descriptor under DataServiceDirectory nodes that match its path below the package,
 * and asks the subclass's buildDataServiceObject for the leaf object. The connection methods do
 * nothing.
 */
package org.gardavan.brackets.app;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.ds.HierarchicalAccessor;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.util.io.PathUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;

public abstract class AbstractAppSource extends AbstractDataSource {

	public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

	protected List<DataObject> children = new LinkedList<DataObject>();

	protected DefaultDocumentFormater defaultDocumentFormater;

	protected DataServiceDescriptorFormater formater;

	public AbstractAppSource() {
		super();
	}

	public AbstractAppSource(DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		super(connectionSettings, dataSourceContext);
		// The no-argument constructor leaves both formatters null, so only sources built with this
		// constructor can load descriptors.
		this.defaultDocumentFormater = new DefaultDocumentFormater();
		this.formater = new DataServiceDescriptorFormater();
		this.defaultDocumentFormater.setFormater(formater);
	}

	@Override
	public void open() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void availableTest() throws IOException {
	}

	@Override
	public List<DataObject> getChildren() throws IOException {
		return children;
	}

	@Override
	public DataObjectDescriptor getDataObjectDescriptor(String url)
			throws IOException {
		return null;
	}

	public void loadDataServiceDescriptors(String packageName) {
		List<String> packages = new LinkedList<String>();
		packages.add(packageName);
		Map<String, HierarchicalAccessor> dsoMap = new HashMap<String, HierarchicalAccessor>();
		dsoMap.put("/", this);
		try {
			// Clearing first makes a reload replace the earlier tree rather than append to it.
			getChildren().clear();
			Set<URL> urlSet = ClassLoaderUtils.scanPackages(packages,
					new DsdFileNameFilter(), true, getClass().getClassLoader());
			packageName = String.format("/%s/", packageName);
			for (URL url : urlSet) {
				String parentPath = getParentPath(url.toString(), packageName);
				// formater keeps only the last imported descriptor, so it must be read right after
				// each import, before the next file overwrites it.
				defaultDocumentFormater.importObject(url.openStream());
				DataServiceDescriptor dataServiceDescriptor = formater
						.getDataServiceDescriptor();
				// Example: source URL U, parent path /weather/ and name today give
				// U/weather/today. The URL is set before buildDataServiceObject, which copies it.
				String objUrl = String.format("%s%s%s", getUrl(), parentPath,
						dataServiceDescriptor.getName());
				dataServiceDescriptor.setUrl(objUrl);
				HierarchicalAccessor parent = makeAndGetDirectory(getUrl(),
						parentPath, dsoMap);
				parent.getChildren().add(
						buildDataServiceObject(dataServiceDescriptor));
			}
		} catch (Exception e) {
			throw new BracketRuntimeException(
					"Load data service descriptors failed!", e);
		}
	}

	/**
	 * Keeps the path from the package's trailing slash up to the last slash. Example:
	 * .../services/weather/dsd_today.xml with /services/ gives /weather/, and a file directly in
	 * the package gives /, the root key.
	 */
	protected String getParentPath(String path, String packageName) {
		int index = path.indexOf(packageName);
		String relativePath = path.substring(index + packageName.length() - 1);
		index = relativePath.lastIndexOf('/');
		return relativePath.substring(0, index + 1);
	}

	/**
	 * Creates missing ancestors first and caches each directory by path so later files reuse it.
	 * Recursion stops at a path already mapped, such as the / root the loader seeds.
	 */
	protected HierarchicalAccessor makeAndGetDirectory(String url,
			String path, Map<String, HierarchicalAccessor> dsoMap)
			throws IOException {
		HierarchicalAccessor hierarchicalAccessor = dsoMap.get(path);
		if (hierarchicalAccessor != null)
			return hierarchicalAccessor;
		String parentPath = PathUtils.getParentPath(path);
		HierarchicalAccessor parent = makeAndGetDirectory(url, parentPath,
				dsoMap);
		hierarchicalAccessor = new DataServiceDirectory(String.format("%s%s",
				url, path));
		dsoMap.put(path, hierarchicalAccessor);
		parent.getChildren().add((DataObject) hierarchicalAccessor);
		return hierarchicalAccessor;
	}

	protected class DsdFileNameFilter implements ClassLoaderUtils.FileNameFilter {

		@Override
		public boolean isMatch(String fileName) {
			// Matches dsd_ anywhere in the name, not only as a prefix.
			if (fileName.indexOf("dsd_") != -1)
				return true;
			return false;
		}

	}

	protected abstract AbstractDataServiceObject buildDataServiceObject(
			DataServiceDescriptor dataServiceDescriptor);
}
