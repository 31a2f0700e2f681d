/*
 * Adds table-style management to the MongoDB source. Collections of the configured database can be
 * listed, described, created and dropped, and SQL text is passed to a MongoDBQuerier whose result
 * becomes a PlRowSet. Every method uses the mongoClient inherited from MongoSource, so open() must
 * have run before any call. The catalog and schema arguments are not read; the database used is
 * the one named in the connection settings.
 */
package org.gardavan.brackets.mongodb;

import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.moql.querier.mongodb.MongoDBQuerier;

public class ManagableMongoSource extends MongoSource implements ManageableDbSource
{

    public ManagableMongoSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema)
    {
        List<String> collections = new LinkedList<String>();
        ListCollectionsIterable<Document> listCollectionsIterable = mongoClient
                .getDatabase(dbConnectionSettings.getDbName()).listCollections();
        // Each document from listCollections describes one collection and only its "name" field is
        // kept, so views are listed here alongside ordinary collections.
        for (Document document : listCollectionsIterable)
        {
            String name = document.getString("name");
            collections.add(name);
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (String collection : collections)
        {
            // Each entry is a map with the single key "TABLE_NAME" and no type or schema keys. An
            // empty database gives an empty list.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TABLE_NAME", collection);
            result.add(map);
        }

        return result;
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
    {
        ListCollectionsIterable<Document> listCollectionsIterable = mongoClient.getDatabase(dbConnectionSettings.getDbName())
                .listCollections();
        // MongoDBUtils.toBracketColumnSetMetadata infers the columns from the first document that
        // find() returns. An empty or absent collection yields metadata that has a name but no
        // columns.
        MongoCollection<Document> collection = mongoClient.getDatabase(dbConnectionSettings.getDbName()).getCollection(tableName);
        BracketColumnSetMetadata columnSetMetadata = MongoDBUtils.toBracketColumnSetMetadata(collection);

        return columnSetMetadata;
    }

    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
    {
        // Only the metadata's name is used and its columns are not applied, so the new collection
        // starts without any schema validator.
        mongoClient.getDatabase(dbConnectionSettings.getDbName()).createCollection(tableMetadata.getName());

    }

    @Override
    public void dropTable(String catalog, String schema, String tableName)
    {
        // The collection is reached through getCollection, so no existence check happens before
        // drop().
        mongoClient.getDatabase(dbConnectionSettings.getDbName()).getCollection(tableName).drop();
    }

    @Override
    public void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
    {
    }

    @Override
    public PlRowSet queryBySql(String sql)
    {
        // A new querier is built over the shared client on every call. An IOException is rethrown
        // unchecked as BracketRuntimeException, so callers of this interface handle no checked
        // exception.
        MongoDBQuerier mongoDBQuerier = new MongoDBQuerier(mongoClient);
        try
        {
            return RowSetUtils.trans2PlRowSet(mongoDBQuerier.query(sql));
        }
        catch (IOException e)
        {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public PlRowSet queryBySql(String sql, int limit)
    {
        // Takes the same path as the one-argument form: the statement runs through a fresh
        // MongoDBQuerier and the result is converted by RowSetUtils.
        MongoDBQuerier mongoDBQuerier = new MongoDBQuerier(mongoClient);
        try
        {
            return RowSetUtils.trans2PlRowSet(mongoDBQuerier.query(sql));
        }
        catch (IOException e)
        {
            throw new BracketRuntimeException(e);
        }
    }
}
