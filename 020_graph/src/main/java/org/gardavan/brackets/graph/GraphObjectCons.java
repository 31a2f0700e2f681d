/*
 * Shared names for graph data objects; TABLE_TYPE_GRAPH is a format pattern whose single %s slot
 * takes one string.
 */
package org.gardavan.brackets.graph;

public class GraphObjectCons
{
    public final static String VERTEX_TYPE = "Vertex";
    public final static String EDGE_TYPE = "Edge";
    public final static String PROPERTY_TYPE = "Property";
    public final static String GRAPH_TYPE = "Graph";
    public final static String TABLE_TYPE_GRAPH = "%s/Graphs";
}
