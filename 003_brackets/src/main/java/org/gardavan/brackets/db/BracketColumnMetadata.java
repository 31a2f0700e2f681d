/*
 * Column description that extends the general column metadata with a free-form JSON property
 * string and a map of named serializable properties. It can be built empty, from a name, or by
 * converting another column metadata, which copies name, type, nullability and tags and rebuilds
 * child columns recursively as this same type.
 */
package org.gardavan.brackets.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;

public class BracketColumnMetadata extends GeneralColumnMetadata {

	private static final long serialVersionUID = 1L;

	/* 描述 */
	private String jsonProps;

	private Map<String, Serializable> properties = new HashMap<>();

	public BracketColumnMetadata() {
	}

	public BracketColumnMetadata(String name) {
		setName(name);
	}

	public BracketColumnMetadata(ColumnMetadata columnMetadata) {
		this.setName(columnMetadata.getName());
		DataType dataType = columnMetadata.getType();
		this.setType(dataType);
		this.setNullable(columnMetadata.isNullable());
		// A null child list means no children; each child is converted in turn, so nested columns
		// at any depth also become this type.
		if (columnMetadata.getChildColumns() != null) {
			for (ColumnMetadata childColumn : columnMetadata.getChildColumns()) {
				this.addChildColumn(new BracketColumnMetadata(childColumn));
			}
		}
		this.getAllTags().putAll(columnMetadata.getAllTags());
	}

	public String getJsonProps() {
		return jsonProps;
	}

	public void setJsonProps(String jsonProps) {
		this.jsonProps = jsonProps;
	}

	/**
	 * Returns the empty string, not null, when no default-value tag is set.
	 */
	public Serializable getDefaultValue() {
		if (this.getTag(T_COL_DEFAULT_VALUE) != null) {
			return (Serializable) this.getTag(T_COL_DEFAULT_VALUE);
		}
		return "";
	}

	public Map<String, Serializable> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Serializable> properties) {
		this.properties = properties;
	}

	public void addProperties(String tag, Serializable value) {
		this.properties.put(tag, value);
	}

}
