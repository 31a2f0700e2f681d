/*
 * Answers table-metadata and neighbourhood queries over a Neo4j database, on top of the connection
 * that Neo4JSource opens. getTable chooses between two fixed column layouts, one for vertices and
 * one for edges, built by private helpers. getGraph runs a Cypher query on the shared session and
 * turns each returned node and relationship into Vertex and Edge objects through trans2Vertex and
 * trans2Edge, so it needs open() to have set the session first.
 */
package org.gardavan.brackets.graph.neo4j;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.graph.Edge;
import org.gardavan.brackets.graph.Graph;
import org.gardavan.brackets.graph.Vertex;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Value;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;

public class ManageableNeo4jSource extends Neo4JSource implements
        ManageableDbSource
{

    public ManageableNeo4jSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema,
            String tableName) throws BracketException
    {
        // Only the exact, case-sensitive schema "Vertex" gets the vertex layout; any other value,
        // null included, falls through to the edge layout.
        if ("Vertex".equals(schema)) {
            return vertexColumnSetMetadata();
        }

        return edgeColumnSetMetadata();
    }

    /**
     * Vertex layout has three columns in this order: id as a string, labels as a string array, and
     * properties as a map.
     */
    private BracketColumnSetMetadata vertexColumnSetMetadata()
    {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                "/");
        List<BracketColumnMetadata> columns = new ArrayList<BracketColumnMetadata>();
        BracketColumnMetadata id = new BracketColumnMetadata("id");
        id.setType(DataTypeUtils.STRING_TYPE);
        id.setOriginalType("string");
        BracketColumnMetadata labels = new BracketColumnMetadata("labels");
        labels.setType(DataTypeUtils.STRING_ARRAY_TYPE);
        labels.setOriginalType("array");
        BracketColumnMetadata properties = new BracketColumnMetadata(
                "properties");
        properties.setType(DataTypeUtils.DEFAULT_MAP_TYPE);
        properties.setOriginalType("map");
        columns.add(id);
        columns.add(labels);
        columns.add(properties);
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }

    /**
     * Edge layout has four columns: the two endpoint ids as strings, the relationship type, then
     * the property map.
     */
    private BracketColumnSetMetadata edgeColumnSetMetadata()
    {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                "/");
        List<BracketColumnMetadata> columns = new ArrayList<BracketColumnMetadata>();
        BracketColumnMetadata startNodeId = new BracketColumnMetadata(
                "startNodeId");
        startNodeId.setType(DataTypeUtils.STRING_TYPE);
        startNodeId.setOriginalType("string");
        BracketColumnMetadata endNodeId = new BracketColumnMetadata("endNodeId");
        endNodeId.setType(DataTypeUtils.STRING_TYPE);
        endNodeId.setOriginalType("string");
        BracketColumnMetadata type = new BracketColumnMetadata("type");
        type.setType(DataTypeUtils.STRING_TYPE);
        type.setOriginalType("string");

        BracketColumnMetadata properties = new BracketColumnMetadata(
                "properties");
        properties.setType(DataTypeUtils.DEFAULT_MAP_TYPE);
        properties.setOriginalType("map");
        columns.add(startNodeId);
        columns.add(endNodeId);
        columns.add(type);
        columns.add(properties);
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }

    /**
     * Returns one Graph per relationship touching the given node. The pattern has no direction, so
     * n is always the requested node and m the other end, even when the relationship points into
     * n; the Edge keeps the stored direction in its start and end ids. A node with no
     * relationships, or an id that is not a number, gives an empty list.
     */
    public List<Graph> getGraph(String catalog, String schema, String id)
    {
        String cypher = "MATCH (n)-[r]-(m) WHERE id(n) = $id RETURN n, r, m";
        List<Graph> graphs = new ArrayList<Graph>();
        // The id goes in as a query parameter rather than being spliced into the Cypher text.
        Result result = session.run(cypher,
                Values.parameters("id", toNodeId(id)));
        while (result.hasNext()) {
            Record record = result.next();
            Graph graph = new Graph();
            graph.setStart(trans2Vertex(record.get("n")));
            graph.setEnd(trans2Vertex(record.get("m")));
            graph.setEdge(trans2Edge(record.get("r")));
            graphs.add(graph);
        }

        return graphs;
    }

    // Non-numeric ids yield null, which matches no node
    private Long toNodeId(String id)
    {
        if (id == null) {
            return null;
        }
        try {
            // Trimming lets " 42 " match node 42; digits beyond the long range also throw
            // NumberFormatException and end up null.
            return Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Copies the node's numeric id as a decimal string, its labels into an Object array, and its
     * properties into a map.
     */
    private Vertex trans2Vertex(Value value)
    {
        Node node = value.asNode();
        Vertex vertex = new Vertex();
        vertex.setId(String.valueOf(node.id()));
        vertex.setLabels(Lists.newArrayList(node.labels().iterator()).toArray());
        vertex.setProperties(node.asMap());
        return vertex;
    }

    /**
     * Endpoint ids are turned into strings the same way as Vertex ids, so an Edge's start or end
     * id can be compared with a Vertex id directly.
     */
    private Edge trans2Edge(Value value)
    {
        Relationship relationship = value.asRelationship();
        Edge edge = new Edge();
        edge.setStartId(String.valueOf(relationship.startNodeId()));
        edge.setEndId(String.valueOf(relationship.endNodeId()));
        edge.setType(relationship.type());
        edge.setProperties(relationship.asMap());
        return edge;
    }

}
