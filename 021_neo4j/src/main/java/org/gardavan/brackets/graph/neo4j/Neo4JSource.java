/*
 * Connects to a Neo4j server over the Bolt protocol and presents the database as a data source
 * with one graph child. The constructor reads host, port and credentials from the configuration;
 * open() creates the driver and a single session, then builds the child objects, which keep that
 * session for their queries. close() releases both and clears them so that a later open()
 * reconnects. Querying calls need open() first, since the session starts out null.
 */
package org.gardavan.brackets.graph.neo4j;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.util.io.PathUtils;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

public class Neo4JSource extends AbstractDataSource
{
    protected Driver driver;
    protected Session session;
    protected BracketDBConnectionSettings connectionSettings;
    /**
     * Empty until open() runs, so getChildren before open returns an empty list.
     */
    protected List<Neo4JGraphDataObject> graphDataObjects = new ArrayList<Neo4JGraphDataObject>();

    public Neo4JSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
        // type, configuration and the auth settings service are inherited; a "connectionSettings"
        // value that is not a GroupParameter would make the cast throw.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                type,
                (GroupParameter) configuration.getParameter("connectionSettings"),
                getAuthSettingsService());
    }

    @Override
    public void open()
    {
        // A non-null session means the source is already open, so repeated calls reuse the
        // existing connection instead of opening another.
        if (session != null) {
            return;
        }

        driver = GraphDatabase.driver(
                String.format("bolt://%s:%s", connectionSettings.getAddress(),
                        connectionSettings.getPort()),
                AuthTokens.basic(connectionSettings.getAccountName(),
                        connectionSettings.getPassword()));
        session = driver.session();
        // Has to follow session creation, because the graph object captures the session reference
        // when it is built.
        buildGraphDataObjects();

    }

    @Override
    public void close()
    {
        session.close();
        driver.close();
        // Nulling the session lets the guard in open() connect again.
        session = null;
        driver = null;
    }

    @Override
    public void availableTest()
    {
        // Asks for zero rows, so the check needs no node data.
        session.run("MATCH (n) RETURN n limit 0");
    }

    @Override
    public List<DataObject> getChildren()
    {
        // The raw cast lets a List<Neo4JGraphDataObject> be returned as List<DataObject>; the
        // caller gets the field's own list, not a copy.
        return (List)graphDataObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern)
    {
        // Returns the same list as getChildren().
        return (List)graphDataObjects;
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url)
    {
        String name = PathUtils.getFileName(url);
        DataObjectDescriptor dod = new DataObjectDescriptor(name);
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                name);
        List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
        BracketColumnMetadata id = new BracketColumnMetadata();
        id.setName("id");
        id.setType(DataTypeUtils.LONG_TYPE);

        BracketColumnMetadata labels = new BracketColumnMetadata();
        labels.setName("labels");
        labels.setType(DataTypeUtils.STRING_ARRAY_TYPE);

        BracketColumnMetadata properties = new BracketColumnMetadata();
        properties.setName("properties");
        properties.setType(DataTypeUtils.DEFAULT_MAP_TYPE);

        columns.add(id);
        columns.add(labels);
        columns.add(properties);

        columnSetMetadata.setColumns(columns);
        dod.setColumnSetMetadata(columnSetMetadata);
        return dod;
    }

    public void buildGraphDataObjects()
    {
        graphDataObjects = new ArrayList<Neo4JGraphDataObject>();
        String url = String
                .format("%s/Graphs", getUrl());
        Neo4JGraphDataObject graphDataObject = new Neo4JGraphDataObject(url, session);
        graphDataObjects.add(graphDataObject);

    }
}
