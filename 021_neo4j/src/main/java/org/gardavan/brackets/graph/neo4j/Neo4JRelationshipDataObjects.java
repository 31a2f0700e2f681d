/*
 * Exposes all Neo4j relationships as a read-only table with start id, end id, type and property
 * columns. getData runs a directed Cypher match on the session it was given, optionally paged, and
 * writes one four-value row per relationship in the order getColumnSetMetadata declares.
 */
package org.gardavan.brackets.graph.neo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.graph.EdgeDataObjects;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Relationship;

public class Neo4JRelationshipDataObjects extends EdgeDataObjects
{
    protected Session session;
    protected String url;

    public Neo4JRelationshipDataObjects(String url, Session session)
    {
        super(url);
        this.session = session;
        this.url = url;
        // Same read-only table tags as the node table, but without the vertex tag.
        addTag("entityType", "TABLE");
        addTag("modifiable", "false");
        addTag("deletable", "false");
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
    {
        String skip = "";
        String limit = "";
        if (page != null) {
            // Pages count from 1, so page 2 of size 50 skips the first 50 relationships and keeps
            // at most 50.
            skip = " SKIP " + (page.getPageNo() - 1) * page.getPageSize();
            limit = " limit " + page.getPageSize();
        }
        // The arrow makes each relationship match once; an undirected pattern would return each
        // one twice, once from each end.
        String cypher = String.format("MATCH ()-[r]->() RETURN r %s%s", skip,
                limit);
        Result result = session.run(cypher);
        GeneralPlRowSet plRowSet = new GeneralPlRowSet("/",
                getColumnSetMetadata(""));
        while (result.hasNext()) {
            Object[] row = new Object[4];
            Record record = result.next();
            Relationship relationship = record.get("r").asRelationship();
            // Endpoint ids stay longs here, matching the LONG_TYPE columns below, whereas
            // ManageableNeo4jSource describes them as strings.
            row[0] = relationship.startNodeId();
            row[1] = relationship.endNodeId();
            row[2] = relationship.type();
            row[3] = relationship.asMap();
            plRowSet.addRow(row);
        }

        return plRowSet;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String schema)
    {
        // Column order here must match the row indices filled in getData: startNodeId, endNodeId,
        // type, properties.
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        ColumnMetadata startNodeId = new BracketColumnMetadata("startNodeId");
        startNodeId.setType(DataTypeUtils.LONG_TYPE);
        startNodeId.setOriginalType("long");
        columns.add(startNodeId);
        ColumnMetadata endNodeId = new BracketColumnMetadata("endNodeId");
        endNodeId.setType(DataTypeUtils.LONG_TYPE);
        endNodeId.setOriginalType("long");
        columns.add(endNodeId);
        ColumnMetadata type = new BracketColumnMetadata("type");
        type.setType(DataTypeUtils.STRING_TYPE);
        type.setOriginalType("string");
        columns.add(type);

        // The map holds the relationship's own key-value pairs, not those of its endpoints.
        ColumnMetadata properties = new BracketColumnMetadata("properties");
        properties.setType(DataTypeUtils.DEFAULT_MAP_TYPE);
        properties.setOriginalType("map");
        columns.add(properties);

        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }

    @Override
    public String getUrl()
    {
        return url;
    }
}
