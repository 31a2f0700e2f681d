/*
 * Reads graph data from a stored data source: getGraphs loads the source entity, opens it through
 * the inherited openSource, casts it to ManageableDbSource, and queries graphs for a vertex in the
 * catalog and schema that DataSourceUtils.encodeUrl derives from the given url.
 */
package org.gardavan.brackets.service.impl;

import java.util.List;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.graph.Graph;
import org.gardavan.brackets.service.GraphSourceService;
import org.gardavan.brackets.utils.DataSourceObject;
import org.gardavan.brackets.utils.DataSourceUtils;
import org.springframework.stereotype.Service;

@Service
public class GraphSourceManager extends BaseBracketSourceManager implements GraphSourceService {

    public GraphSourceManager() {
        clazz = BracketSource.class;
    }

    @Override
    public List<Graph> getGraphs(String url, String id, String vertexId) {
        // Optional.get throws NoSuchElementException when no source has this id, and a source
        // whose connection is not a ManageableDbSource fails with ClassCastException.
        BracketSource bracketSource = bracketSourceRepository.findById(id).get();
        ManageableDbSource graphSource = (ManageableDbSource) openSource(bracketSource);
        DataSourceObject dataSourceObject = DataSourceUtils.encodeUrl(graphSource.getName(), graphSource.getType(), url);
        List<Graph> graphs = graphSource.getGraph(dataSourceObject.getCatalog(), dataSourceObject.getSchema(), vertexId);
        return graphs;
    }

}
