/*
 * Callbacks for adding, updating and deleting data sources; deletion is keyed by the source name
 * alone.
 */
package org.gardavan.brackets.listener;

public interface BracketListener {
	void addDataSource(String groupName, String sourceName, String type, String action);

	void updateDataSource(String groupName,String oldSourceName, String newSourceName,String type);

	void deleteDataSource(String sourceName);
}
