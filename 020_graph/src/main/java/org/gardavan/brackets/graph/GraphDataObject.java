/*
 * Graph-level data object, built with an explicit type and url, with the graph constant as both
 * its name and alias.
 */
package org.gardavan.brackets.graph;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class GraphDataObject extends AbstractDataObject
{

    protected String url;

    public GraphDataObject(DataObjectType type, String url) {
        super(type, url);
        this.url = url;
        this.name = GraphObjectCons.GRAPH_TYPE;
        this.alias = GraphObjectCons.GRAPH_TYPE;
    }

}
