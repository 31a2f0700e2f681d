/*
 * Turns MongoDB metadata into the framework's column-set and descriptor types. A column set comes
 * from one of three inputs. A $jsonSchema document is walked recursively through nested
 * "properties". A sample document is walked recursively through nested Documents and typed by
 * DataTypeUtils.getType. A collection's first stored document is read at top level only, with each
 * value typed by its Java simple class name. Schema bsonType strings and those class names both
 * pass through toDataType. buildTableDescriptor joins the collection-based column set with a
 * parameter group of counts and index names.
 */
package org.gardavan.brackets.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoCollection;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

public abstract class MongoDBUtils
{
    /**
     * Keys read from a $jsonSchema: "properties" maps field names to definitions, "bsonType" names
     * a field's type, and "items" holds an array's element definition.
     */
    public static final String PROP_PROPERTIES = "properties";
    public static final String PROP_BSON_TYPE = "bsonType";
    public static final String PROP_ITEMS = "items";

    public static ColumnSetMetadata buildColumnSetMetadataBySchema(String name, Document jsonSchema)
    {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        // The schema must have a top-level "properties" document, because the walk below calls
        // entrySet on it directly.
        Document props = (Document) jsonSchema.get(PROP_PROPERTIES);
        buildColumnSetMetadataBySchema(props, columnSetMetadata.getColumns());

        return columnSetMetadata;
    }

    protected static void buildColumnSetMetadataBySchema(Document props, List<ColumnMetadata> columnMetadatas)
    {
        // Each property becomes one column, in document order. A definition with its own
        // "properties" gets child columns through recursion. For example, {address: {bsonType:
        // "object", properties: {city: {bsonType: "string"}}}} gives column address of OBJECT_TYPE
        // with child city of STRING_TYPE.
        for (Map.Entry<String, Object> entry : props.entrySet())
        {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(entry.getKey());
            Document def = (Document) entry.getValue();
            // bsonType must be stored as a single string for getString to read it. The item type
            // is passed for every field but only matters when bsonType is "array".
            columnMetadata.setType(bson2DataType(def.getString(PROP_BSON_TYPE), getItemsBsonType(def)));
            Document defProps = (Document) def.get(PROP_PROPERTIES);
            if (defProps != null)
            {
                columnMetadata.setChildColumns(new LinkedList<ColumnMetadata>());
                buildColumnSetMetadataBySchema(defProps, columnMetadata.getChildColumns());
            }
            columnMetadatas.add(columnMetadata);
        }
    }

    /**
     * Returns the "bsonType" of the field's "items" definition, or null when there is no "items"
     * document, as for scalar fields.
     */
    protected static String getItemsBsonType(Document document)
    {
        Document items = (Document) document.get(PROP_ITEMS);
        if (items != null)
        {
            return items.getString(PROP_BSON_TYPE);
        }

        return null;
    }

    public static ColumnSetMetadata buildColumnSetMetadataByData(String name, Document document)
    {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);

        buildColumnSetMetadataByData(document, columnSetMetadata.getColumns());

        return columnSetMetadata;
    }

    /**
     * Nested Document values become OBJECT_TYPE columns with children filled by recursion; every
     * other value is typed by DataTypeUtils.getType on the value itself. For example, {_id:
     * ObjectId, meta: {n: 1}} gives columns _id and meta, and meta has child column n.
     */
    protected static void buildColumnSetMetadataByData(Document document, List<ColumnMetadata> columnMetadatas)
    {
        for (Map.Entry<String, Object> entry : document.entrySet())
        {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(entry.getKey());
            if (entry.getValue() == null || !(entry.getValue() instanceof Document))
            {
                DataType dataType = DataTypeUtils.getType(entry.getValue());
                columnMetadata.setType(dataType);
            }
            else
            {
                columnMetadata.setType(DataTypeUtils.OBJECT_TYPE);
                // The child list is created on demand before the recursive call appends to it.
                if (columnMetadata.getChildColumns() == null)
                {
                    columnMetadata.setChildColumns(new LinkedList<ColumnMetadata>());
                }
                buildColumnSetMetadataByData((Document) entry.getValue(), columnMetadata.getChildColumns());
            }
            columnMetadatas.add(columnMetadata);
        }
    }

    /**
     * bsonType must be non-null. A '[' anywhere in it gives OBJECT_TYPE. "array" is typed by its
     * element: "array" with items "int" gives INTEGER_TYPE. Because toDataType switches on its
     * argument, an array with no items type reaches it as null and throws NullPointerException.
     * Any other string goes straight to toDataType.
     */
    public static DataType bson2DataType(String bsonType, String itemType)
    {
        if (bsonType.indexOf('[') != -1)
        {
            return DataTypeUtils.OBJECT_TYPE;
        }
        else if (bsonType.equals("array"))
        {
            DataType parameterizedType = toDataType(itemType);

            return parameterizedType;
        }
        else
        {
            return toDataType(bsonType);
        }
    }

    /**
     * Named after the collection. The counts and index names are read from the server at call
     * time, and the columns come from a scan through toBracketColumnSetMetadata.
     */
    public static DataObjectDescriptor buildTableDescriptor(MongoCollection<Document> collection)
    {
        DataObjectDescriptor dod = new DataObjectDescriptor(collection.getNamespace().getCollectionName());
        GroupParameter groupParameter = buildParameters(collection);
        BracketColumnSetMetadata columnSetMetadata = toBracketColumnSetMetadata(collection);
        dod.setParameters(groupParameter);
        dod.setColumnSetMetadata(columnSetMetadata);
        return dod;
    }

    protected static GroupParameter buildParameters(MongoCollection<Document> collection)
    {
        // The group holds COUNT from countDocuments (exact), ESTIMATED_DOCUMENT_COUNT from
        // estimatedDocumentCount (taken from collection metadata), and then the index table. Both
        // counts are stored as strings.
        GroupParameter groupParameter = new GroupParameter(MongodbDataObjectConstants.PARAM_DESCRIPTOR);

        Parameter parameter = new Parameter(MongodbDataObjectConstants.COUNT);
        parameter.setValue(String.valueOf(collection.countDocuments()));
        groupParameter.addParameter(parameter);
        parameter = new Parameter(MongodbDataObjectConstants.ESTIMATED_DOCUMENT_COUNT);
        parameter.setValue(String.valueOf(collection.estimatedDocumentCount()));
        groupParameter.addParameter(parameter);

        // A vertical head with the single INDEX column; each row added below holds one Parameter
        // under that same name.
        TableHead vHead = new TableHead();
        vHead.setHorizontal(false);
        vHead.addParameter(new Parameter(MongodbDataObjectConstants.INDEX));
        TableParameter tableParameter = new TableParameter(MongodbDataObjectConstants.INDEXES, vHead);
        ListIndexesIterable<Document> indexes = collection.listIndexes();
        // Every index document contributes its "name" field, so the default index on _id appears
        // as "_id_".
        indexes.iterator().forEachRemaining(i ->
        {
            RowParameter rowParameter = new RowParameter();
            rowParameter.addParameter(new Parameter(MongodbDataObjectConstants.INDEX,
                    i.getString(MongodbDataObjectConstants.NAME)));
            tableParameter.addParameter(rowParameter);
        });
        groupParameter.addParameter(tableParameter);

        return groupParameter;
    }

    public static BracketColumnSetMetadata toBracketColumnSetMetadata(MongoCollection<Document> collection)
    {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                collection.getNamespace().getCollectionName());

        // Every document of the collection is collected, but only the first shapes the columns. An
        // empty collection returns the named metadata with no columns.
        FindIterable<Document> iterable = collection.find();
        List<Document> set = new LinkedList<Document>();
        for (Document document : iterable)
        {
            set.add(document);
        }

        if (set.isEmpty())
        {
            return columnSetMetadata;
        }

        Document document = set.get(0);
        for (Map.Entry<String, Object> entry : document.entrySet())
        {
            BracketColumnMetadata columnMetadata = new BracketColumnMetadata(entry.getKey());
            Object obj = entry.getValue();
            // The original type is the value's Java simple class name, and toDataType maps it. For
            // example, a String gives "String" and STRING_TYPE, a java.util.Date gives "Date" and
            // TIMESTAMP_TYPE, and null is labelled "Null" and gives OBJECT_TYPE. Class names
            // absent from the switch give a null type.
            String type = obj == null ? "Null" : obj.getClass().getSimpleName();
            columnMetadata.setOriginalType(type);
            columnMetadata.setType(toDataType(type));
            columnSetMetadata.addColumn(columnMetadata);
        }
        return columnSetMetadata;
    }

    private static String getLast(String[] array)
    {
        // Returns the final element; an empty array throws ArrayIndexOutOfBoundsException.
        return array[array.length - 1];
    }

    /**
     * Accepts both schema type names such as "int" or "binData" and Java class names such as
     * "Integer" or "Binary", matched case-sensitively. Unknown names return null, and a null
     * argument throws NullPointerException from the string switch. minKey and maxKey count as
     * integers, while decimal, javascript, regex, objectId, document and null all map to
     * OBJECT_TYPE.
     */
    public static DataType toDataType(String bsonType)
    {
        switch (bsonType)
        {
            case "Binary":
            case "binData":
                return DataTypeUtils.BINARY_TYPE;
            case "Bool":
            case "Boolean":
            case "bool":
                return DataTypeUtils.BOOLEAN_TYPE;
            case "z":
            case "Timestamp":
            case "timestamp":
            case "Date":
            case "date":
                return DataTypeUtils.TIMESTAMP_TYPE;
            case "Integer":
            case "MinKey":
            case "MaxKey":
            case "int":
            case "minKey":
            case "maxKey":
                return DataTypeUtils.INTEGER_TYPE;
            case "Long":
            case "long":
                return DataTypeUtils.LONG_TYPE;
            case "Decimal":
            case "Decimal128":
            case "decimal":
                return DataTypeUtils.OBJECT_TYPE;
            case "Double":
            case "double":
                return DataTypeUtils.DOUBLE_TYPE;
            case "Javascript":
            case "javascript":
                return DataTypeUtils.OBJECT_TYPE;
            case "Regex":
            case "regex":
                return DataTypeUtils.OBJECT_TYPE;
            case "String":
            case "string":
                return DataTypeUtils.STRING_TYPE;
            case "Object":
            case "ObjectId":
            case "Document":
            case "object":
            case "objectId":
                return DataTypeUtils.OBJECT_TYPE;
            case "Null":
            case "null":
                return DataTypeUtils.OBJECT_TYPE;
            default:
                return null;
        }
    }
}
