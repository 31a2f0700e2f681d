/*
 * Graph sources: extends the source contract with listing graphs by path and graph name.
 */
package org.gardavan.brackets.service;

import java.util.List;

import org.gardavan.brackets.graph.Graph;

public interface GraphSourceService extends BracketSourceService
{
	List<Graph> getGraphs(String sourceId, String path, String graphName);
}
