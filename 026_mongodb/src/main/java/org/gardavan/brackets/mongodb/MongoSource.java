/*
 * Connects to one MongoDB database described by the source's "connectionSettings" parameter group
 * and exposes it as a data source with two directory children, one for collections and one for
 * views. open() creates the client and both children, and close() shuts the client and empties the
 * children. Both are synchronized and guarded by the mongoClient field, so repeated calls do
 * nothing. Other methods use mongoClient directly and need open() to have been called.
 */
package org.gardavan.brackets.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.util.io.PathUtils;

public class MongoSource extends AbstractDataSource
{
    /**
     * Read once in the constructor; open() builds its URL from it, and every database lookup uses
     * its database name.
     */
    protected BracketDBConnectionSettings dbConnectionSettings;
    protected MongoClient mongoClient;
    /**
     * Filled by buildMongoTablesObjects during open() and emptied by close(); getChildren returns
     * this same list.
     */
    protected List<MongoTablesObject> mongoTablesObjects = new ArrayList<MongoTablesObject>();
    /**
     * Compared case-insensitively against the "type" field that listCollections reports, so it
     * selects ordinary collections.
     */
    private static final String COLLECTION_TYPE = "COLLECTION";

    public MongoSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
        // The cast through Object compiles whatever getParameter declares as its return type. At
        // run time the parameter must really be a GroupParameter, or a ClassCastException follows.
        dbConnectionSettings = DBConfigurationUtils.readConnectionSettings(type, (GroupParameter) (Object) configuration
                .getParameter("connectionSettings"), getAuthSettingsService());
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getName()
    {
        return dbConnectionSettings.getDbName();
    }

    @Override
    public synchronized void open() throws IOException
    {
        // Returning early stops a second open() from creating another client or adding a second
        // pair of children.
        if (mongoClient != null)
        {
            return;
        }

        // 连接服务器
        String url;
        if (StringUtils.isEmpty(dbConnectionSettings.getAccountName()))
        {
            url = String.format("mongodb://%s:%s/%s", dbConnectionSettings.getAddress(),
                    dbConnectionSettings.getPort(), dbConnectionSettings.getDbName());

        }
        else
        {
            // The "utf-8" overload can throw UnsupportedEncodingException, an IOException subtype,
            // which open() declares.
            url = String.format("mongodb://%s:%s@%s:%s/%s",
                    URLEncoder.encode(dbConnectionSettings.getAccountName(),"utf-8"),
                    URLEncoder.encode(dbConnectionSettings.getPassword(),"utf-8")
                    , dbConnectionSettings.getAddress(),
                    dbConnectionSettings.getPort(), dbConnectionSettings.getDbName());
        }
        mongoClient = MongoClients.create(url);

        // Children are built only after the client exists, because each takes its database handle
        // from it.
        buildMongoTablesObjects();
    }

    protected void buildMongoTablesObjects()
    {
        MongoDatabase mongoDatabase = mongoClient.getDatabase(dbConnectionSettings.getDbName());
        // If getUrl() returns S, the children's URLs are S/Tables for collections and S/Views for
        // views.
        MongoTablesObject mto = new MongoTablesObject(String.format("%s/Tables", getUrl()), COLLECTION_TYPE,
                mongoDatabase);
        mongoTablesObjects.add(mto);
        mto = new MongoTablesObject(String.format("%s/Views", getUrl()), "VIEW",
                mongoDatabase);
        mongoTablesObjects.add(mto);
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (mongoClient == null)
        {
            return;
        }
        try
        {
            mongoClient.close();
        }
        finally
        {
            mongoTablesObjects.clear();
            mongoClient = null;
        }
    }

    @Override
    public void availableTest() throws IOException
    {
        try
        {
            // Fetching the first database name forces a round trip to the server. Any failure,
            // including a null client before open(), is wrapped as an IOException.
            mongoClient.listDatabaseNames().first();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() throws IOException
    {
        // The raw cast returns the live field as List<DataObject> without copying it.
        return (List) mongoTablesObjects;
    }

    public DataObjectDescriptor getDataObjectDescriptor(String url)
    {
        // The name PathUtils.getFileName extracts from the URL is used as the collection name.
        String name = PathUtils.getFileName(url);
        MongoDatabase mongoDatabase = mongoClient.getDatabase(dbConnectionSettings.getDbName());
        MongoCollection<Document> collection = mongoDatabase.getCollection(name);
        if (mongoDatabase == null)
        {
            return null;
        }

        return MongoDBUtils.buildTableDescriptor(collection);
    }

}
