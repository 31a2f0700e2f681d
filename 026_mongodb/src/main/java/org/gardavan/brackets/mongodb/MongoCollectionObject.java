/*
 * Represents one MongoDB collection as a semi-structured data object. Its column metadata comes
 * from the collection's $jsonSchema validator when MongoTablesObject passes one in; otherwise it
 * is inferred lazily from the first stored document. The MongoCollection handle is also fetched
 * lazily and then cached. Counts are served by the collection, and the SQL methods throw
 * UnsupportedOperationException even though SQL support is reported.
 */
package org.gardavan.brackets.mongodb;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.bson.Document;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

public class MongoCollectionObject extends AbstractDataObject implements StructedSolidDataObject
{
    protected MongoDatabase mongoDatabase;
    protected ColumnSetMetadata columnSetMetadata;
    protected MongoCollection mongoCollection;

    public MongoCollectionObject(String url, MongoDatabase mongoDatabase, Document jsonSchema)
    {
        // The inherited name field serves as the collection name, both for the schema metadata
        // below and in getMongoCollection.
        super(DataObjectType.SEMI_STRUCTED ,url);
        this.mongoDatabase = mongoDatabase;
        if (jsonSchema != null)
        {
            columnSetMetadata = MongoDBUtils.buildColumnSetMetadataBySchema(name, jsonSchema);
        }
    }

    /**
     * Synchronized so that concurrent first callers create one handle; every later call returns
     * the cached one.
     */
    protected synchronized MongoCollection getMongoCollection()
    {
        if (mongoCollection == null)
        {
            mongoCollection = mongoDatabase.getCollection(name);
        }

        return mongoCollection;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String schema) throws IOException
    {
        // Without a schema, columns come only from the first document find() returns, so fields
        // that appear only in later documents are missing. The result is cached, so it keeps that
        // first inference even after the data changes.
        if (columnSetMetadata == null)
        {
            MongoCursor mongoCursor = getMongoCollection().find().iterator();
            if (!mongoCursor.hasNext())
            {
                // An empty collection gives an IOException rather than empty metadata.
                throw new IOException(String.format(
                        "There has no document in collection %s",name));
            }
            Document document = (Document) mongoCursor.next();

            columnSetMetadata = MongoDBUtils.buildColumnSetMetadataByData(name,
                    document);
        }

        return columnSetMetadata;
    }


    @Override
    public long getDataSize() throws IOException
    {
        // countDocuments performs an exact count on the server rather than an estimate.
        return getMongoCollection().countDocuments();
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) throws IOException
    {
        return null;
    }

    @Override
    public boolean isSupportSqlRequest()
    {
        return true;
    }

    @Override
    public PlRowSet getData(String sql)
    {
        // This check runs first, so a null sql gets Validate's NullPointerException and an empty
        // one its IllegalArgumentException, instead of UnsupportedOperationException.
        Validate.notEmpty(sql, "sql is empty!");
        throw new UnsupportedOperationException("Extended it in moql");
    }

    @Override
    public PlRowSet getData(String sql, int limit)
    {
        throw new UnsupportedOperationException("Extended it in moql");
    }

}
