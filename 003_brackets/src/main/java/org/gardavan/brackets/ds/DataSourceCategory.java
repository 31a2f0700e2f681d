package org.gardavan.brackets.ds;

/**
 * Broad kinds of data source, as reported by getDataSourceCategory.
 */
public enum DataSourceCategory {
	DATABASE, FILESYSTEM, STREAMSERVICE, APPSYSTEM
}
