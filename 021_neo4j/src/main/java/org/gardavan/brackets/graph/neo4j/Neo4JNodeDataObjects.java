/*
 * Exposes all Neo4j nodes as a read-only table with id, labels and properties columns. getData
 * runs a Cypher match on the session it was given, optionally paged, and fills a row set whose
 * columns come from getColumnSetMetadata, so the order of values in each row has to follow that
 * metadata.
 */
package org.gardavan.brackets.graph.neo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.graph.VertexDataObjects;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Node;

public class Neo4JNodeDataObjects extends VertexDataObjects
{
    protected Session session;
    protected String url;

    public Neo4JNodeDataObjects(String url, Session session)
    {
        super(url);
        this.session = session;
        this.url = url;
        // The tags mark this object as a table of vertices that cannot be modified or deleted.
        addTag("entityType", "TABLE");
        addTag("modifiable", "false");
        addTag("deletable", "false");
        addTag("vertex", "true");
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page)
    {
        String skip = "";
        String limit = "";
        // Page numbers count from 1: page 3 with page size 20 gives SKIP 40 limit 20. Without a
        // page both strings stay empty and the query returns every node.
        if (page != null) {
            skip = " SKIP " + (page.getPageNo() - 1) * page.getPageSize();
            limit = " limit " + page.getPageSize();
        }
        String cypher = String.format("MATCH (n) RETURN n %s%s", skip, limit);
        Result result = session.run(cypher);
        GeneralPlRowSet plRowSet = new GeneralPlRowSet("/",
                getColumnSetMetadata(""));
        while (result.hasNext()) {
            Object[] row = new Object[3];
            Record record = result.next();
            Node node = record.get("n").asNode();
            // Row positions 0 to 2 line up with the id, labels and properties columns; the id
            // stays a long, matching LONG_TYPE.
            row[0] = node.id();
            // Labels come back as an Iterable, so they are copied into a list and then into an
            // Object array.
            row[1] = Lists.newArrayList(node.labels().iterator()).toArray();
            row[2] = node.asMap();
            plRowSet.addRow(row);
        }

        return plRowSet;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String schema)
    {
        // Built fresh on every call; the schema argument does not change the result.
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        ColumnMetadata id = new BracketColumnMetadata("id");
        id.setType(DataTypeUtils.LONG_TYPE);
        columns.add(id);
        ColumnMetadata labels = new BracketColumnMetadata("labels");
        labels.setType(DataTypeUtils.STRING_ARRAY_TYPE);
        columns.add(labels);
        ColumnMetadata properties = new BracketColumnMetadata("properties");
        properties.setType(DataTypeUtils.DEFAULT_MAP_TYPE);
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
