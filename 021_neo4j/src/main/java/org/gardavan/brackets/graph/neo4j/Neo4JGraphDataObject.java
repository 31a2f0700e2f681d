/*
 * Represents a graph as a directory whose two children list its nodes and its relationships, under
 * the paths url/Vertex and url/Edge. Both children are built anew on each getChildren call and
 * share the session passed in, which does the actual querying.
 */
package org.gardavan.brackets.graph.neo4j;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.graph.GraphDataObject;
import org.neo4j.driver.Session;

public class Neo4JGraphDataObject extends GraphDataObject
{

    protected Session session;

    public Neo4JGraphDataObject(String url, Session session)
    {
        super(DataObjectType.DIRECTORY, url);
        this.session = session;
    }

    @Override
    public List<DataObject> getChildren()
    {
        List<DataObject> dataObjects = new ArrayList<DataObject>();
        // The child names match the "Vertex" schema string that ManageableNeo4jSource.getTable
        // checks for.
        Neo4JNodeDataObjects nodeDataObjects = new Neo4JNodeDataObjects(
                String.format("%s/%s", url, "Vertex"),
                session);
        dataObjects.add(nodeDataObjects);
        Neo4JRelationshipDataObjects relationshipDataObjects = new Neo4JRelationshipDataObjects(
                String.format("%s/%s", url, "Edge"),
                session);
        dataObjects.add(relationshipDataObjects);
        return dataObjects;
    }
}
