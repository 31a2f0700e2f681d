/*
 * Table-like set of columns: a name, a type string, JSON properties, an optional key column
 * sequence and an ordered list of column metadata, plus tags from the tagger base. Column list
 * reads and edits go through methods synchronized on this object, so the name lookup and removal
 * inside removeColumn(String) run under one lock. Equality looks only at the columns, position by
 * position.
 */
package org.gardavan.brackets.db;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.ColumnSetMetadata;

public class BracketColumnSetMetadata extends TaggerUnit<Serializable>
		implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private String jsonProps;

	private ColumnSequence keySequence;

	private List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();

	public BracketColumnSetMetadata() {
	}

	public BracketColumnSetMetadata(String name) {
		setName(name);
	}

	public void setName(String name) {
		// Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
		// an empty string; only the no-argument constructor leaves the name null.
		Validate.notEmpty(name,"name is empty!");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getJsonProps() {
		return jsonProps;
	}

	public void setJsonProps(String jsonProps) {
		this.jsonProps = jsonProps;
	}

	public ColumnSequence getKeySequence() {
		return keySequence;
	}

	public void setKeySequence(ColumnSequence keySequence) {
		this.keySequence = keySequence;
	}

	public void setKeys(String[] columnNames) {
		// Key columns are given by name; a null or zero-length array is rejected, and a valid one
		// replaces any earlier key sequence.
		if (columnNames == null || columnNames.length == 0) {
			throw new IllegalArgumentException("Invalid columns!");
		}
		keySequence = new ColumnSequence(Arrays.asList(columnNames));
	}

	public synchronized void addColumn(BracketColumnMetadata column) {
		Validate.notNull(column, "column is null!");
		columns.add(column);
	}

	public synchronized BracketColumnMetadata getColumn(int index) {
		return columns.get(index);
	}

	public synchronized int getColumnsCount() {
		return columns.size();
	}

	/**
	 * Linear scan returning the position of the first column whose name matches exactly, or -1;
	 * with columns a and b, looking up b returns 1.
	 */
	public synchronized int getColumnIndex(String name) {
		Validate.notEmpty(name, "name is empty!");
		int i = 0;
		for (BracketColumnMetadata column : columns) {
			if (name.equals(column.getName())) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Returns the held list itself, not a copy, so changes made through it alter this set.
	 */
	public synchronized List<BracketColumnMetadata> getColumns() {
		return columns;
	}

	public synchronized BracketColumnMetadata removeColumn(int index) {
		return columns.remove(index);
	}

	public synchronized BracketColumnMetadata removeColumn(String name) {
		int index = getColumnIndex(name);
		if (index == -1) {
			return null;
		}
		return removeColumn(index);
	}

	public void setColumns(List<BracketColumnMetadata> columns) {
		// A null argument becomes an empty list, so later calls never see a null column list.
		if (columns == null) {
			columns = new LinkedList<>();
		}
		this.columns = columns;
	}

	@SuppressWarnings("rawtypes")
	public synchronized boolean equals(Object obj) {
		List<?> cols;
		if (obj instanceof BracketColumnSetMetadata) {
			cols = ((BracketColumnSetMetadata) obj).columns;
		} else if (obj instanceof ColumnSetMetadata) {
			cols = ((ColumnSetMetadata) obj).getColumns();
		} else {
			return false;
		}
		if (columns.size() != cols.size()) {
			return false;
		}

		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).equals(cols.get(i))) {
				return false;
			}
		}
		return true;
	}
}
