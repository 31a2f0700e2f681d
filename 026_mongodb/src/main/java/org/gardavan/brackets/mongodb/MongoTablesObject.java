/*
 * Acts as a directory of a database's collections filtered by type. Each getChildren call lists
 * the collections afresh and wraps those whose type matches tableType in a MongoCollectionObject,
 * passing along any $jsonSchema validator from the collection options. MongoSource creates one
 * instance for "COLLECTION" and one for "VIEW".
 */
package org.gardavan.brackets.mongodb;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.bson.Document;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectType;

public class MongoTablesObject extends AbstractDataObject
{
    protected String tableType;
    protected MongoDatabase mongoDatabase;
    /**
     * Matched case-insensitively, so the view-definition collection is never listed as a child.
     */
    protected static final String EXCLUDE_NAME = "system.views";

    public MongoTablesObject(String url, String tableType, MongoDatabase mongoDatabase)
    {
        super(DataObjectType.DIRECTORY, url);
        this.tableType = tableType;
        this.mongoDatabase = mongoDatabase;
    }

    @Override
    public List<DataObject> getChildren() throws IOException
    {
        List<DataObject> result = new LinkedList<DataObject>();
        MongoCursor<Document> cursor = mongoDatabase.listCollections().iterator();
        while (cursor.hasNext())
        {
            Document document = cursor.next();
            Document jsonSchema = null;
            String type = document.getString("type");
            String name = document.getString("name");
            if (EXCLUDE_NAME.equalsIgnoreCase(name))
            {
                continue;
            }
            // The schema is read from options.validator.$jsonSchema. Collections without one pass
            // null, and the child then infers its columns from stored data.
            Document options = (Document) document.get("options");
            if (options != null)
            {
                Document validator = (Document) options.get("validator");
                if (validator != null)
                {
                    jsonSchema = (Document) validator.get("$jsonSchema");
                }
            }
            // The type comparison ignores case, so "COLLECTION" matches the server's "collection".
            // The child URL is this directory's URL, a "/", and the name.
            if (type.equalsIgnoreCase(tableType))
            {
                String url = String.format("%s/%s", this.url, name);
                result.add(new MongoCollectionObject(url, mongoDatabase, jsonSchema));
            }
        }
        return result;
    }

    public String getTableType()
    {
        return tableType;
    }

}
