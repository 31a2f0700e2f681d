/*
 * Pairs a start vertex and an end vertex with the single edge between them.
 */
package org.gardavan.brackets.graph;

import java.io.Serializable;

public class Graph implements Serializable {
    private static final long serialVersionUID = 1L;

    private Vertex start;

    private Vertex end;

    /**
     * Nothing here checks that the edge's start and end ids match the ids of the two vertices.
     */
    private Edge edge;

    public Vertex getStart() {
        return start;
    }

    public void setStart(Vertex start) {
        this.start = start;
    }

    public Vertex getEnd() {
        return end;
    }

    public void setEnd(Vertex end) {
        this.end = end;
    }

    public Edge getEdge() {
        return edge;
    }

    public void setEdge(Edge edge) {
        this.edge = edge;
    }
}
