/*
 * Plugin descriptor extended with data-object details: a version string defaulting to "1.0", a
 * URL, a flag for objects with very many children, and optional column-set metadata.
 * DataObjectDescriptorFormatter reads and writes it as XML.
 */
package org.gardavan.brackets.ds;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.pluginx.PluginDescriptor;

public class DataObjectDescriptor extends PluginDescriptor {
	protected String doVersion = "1.0";
	protected String url;
	/**
	 * Defaults to false. The formatter writes this flag only when it is true.
	 */
	protected boolean hugeAmountOfChildren = false;
	protected BracketColumnSetMetadata columnSetMetadata;

	public DataObjectDescriptor() {
		super();
	}

	public DataObjectDescriptor(String name) {
		super(name);
		// The URL starts out equal to the name. A later setUrl or a url element read from XML
		// replaces it.
		this.url = name;
	}

	public String getDoVersion() {
		return doVersion;
	}

	public void setDoVersion(String doVersion) {
		this.doVersion = doVersion;
	}

	public boolean isHugeAmountOfChildren() {
		return hugeAmountOfChildren;
	}

	public void setHugeAmountOfChildren(boolean hugeAmountOfChildren) {
		this.hugeAmountOfChildren = hugeAmountOfChildren;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public BracketColumnSetMetadata getColumnSetMetadata() {
		return columnSetMetadata;
	}

	public void setColumnSetMetadata(BracketColumnSetMetadata columnSetMetadata) {
		this.columnSetMetadata = columnSetMetadata;
	}
}
