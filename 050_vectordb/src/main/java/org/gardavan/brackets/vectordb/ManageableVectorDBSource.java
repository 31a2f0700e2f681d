/*
 * Adds schema and collection management to the vector database source: a schema maps to a database
 * and a table to a collection, all through the client inherited from VectorDBSource. createTable
 * turns column metadata into a collection definition and reads the vector index settings from the
 * column tags "indexType", "metricType" and "params". getTable rebuilds metadata from a described
 * collection and writes those same tag keys back, so its result has the shape createTable reads.
 * Both createTable and showPrimaryKey treat the field named "id" as the key, and every method
 * needs open() to have set the client first.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.model.Collection;
import com.tencent.tcvectordb.model.Database;
import com.tencent.tcvectordb.model.param.collection.CreateCollectionParam;
import com.tencent.tcvectordb.model.param.collection.FieldType;
import com.tencent.tcvectordb.model.param.collection.FilterIndex;
import com.tencent.tcvectordb.model.param.collection.HNSWParams;
import com.tencent.tcvectordb.model.param.collection.IVFFLATParams;
import com.tencent.tcvectordb.model.param.collection.IVFPQParams;
import com.tencent.tcvectordb.model.param.collection.IVFSQ8Params;
import com.tencent.tcvectordb.model.param.collection.IndexField;
import com.tencent.tcvectordb.model.param.collection.IndexType;
import com.tencent.tcvectordb.model.param.collection.MetricType;
import com.tencent.tcvectordb.model.param.collection.ParamsSerializer;
import com.tencent.tcvectordb.model.param.collection.VectorIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.PrimaryKeyEntity;

public class ManageableVectorDBSource extends VectorDBSource implements ManageableDbSource {
    public ManageableVectorDBSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void createSchema(String catalog, String name, String owner) {
        // The schema name becomes the database name, which the other methods later pass to
        // vectorDBClient.database(schema) to find it again.
        vectorDBClient.createDatabase(name);
    }

    @Override
    public void dropSchema(String catalog, String name) {
        vectorDBClient.dropDatabase(name);
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName) {
        // The schema picks the database and the table name picks the collection inside it.
        vectorDBClient.database(schema).dropCollection(tableName);
    }

    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) {
        Database db = vectorDBClient.database(schema);
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder();
        builder.withName(tableMetadata.getName());
        // Each new collection gets 3 shards and 2 replicas, whatever the table metadata says.
        builder.withShardNum(3);
        builder.withReplicaNum(2);
        List<BracketColumnMetadata> columns = tableMetadata.getColumns();
        IndexType indexType = null;
        for (BracketColumnMetadata column : columns) {
            // getType knows only the strings vector, string and uint64, and a null original type
            // makes its switch throw NullPointerException.
            FieldType type = VectorDBUtils.getType(column.getOriginalType());
            String columnName = column.getName();
            if (type == FieldType.Vector) {
                // Both tags must hold the exact name of an IndexType or MetricType constant: a
                // missing tag makes valueOf throw NullPointerException and an unknown name throws
                // IllegalArgumentException.
                indexType = IndexType.valueOf((String) column.getTag("indexType"));
                MetricType metricType = MetricType.valueOf((String) column.getTag("metricType"));
                ParamsSerializer params = null;
                // The params tag is a map whose paramsType entry names the parameter class by its
                // simple name, as getTable stores it; a missing map or an unmatched paramsType
                // leaves params null.
                HashMap<String, Serializable> paramsMap = (HashMap) column.getTag("params");
                String paramsType = paramsMap == null ? null : (String) paramsMap.get("paramsType");
                // Each branch reads the integers stored under the keys getTable writes, e.g.
                // {paramsType=HNSWParams, M=16, efConstruction=200} becomes new HNSWParams(16,
                // 200).
                if ("HNSWParams".equals(paramsType)) {
                    Integer M = (Integer) paramsMap.get("M");
                    Integer efConstruction = (Integer) paramsMap.get("efConstruction");
                    params = new HNSWParams(M, efConstruction);
                } else if ("IVFFLATParams".equals(paramsType)) {
                    Integer NList = (Integer) paramsMap.get("NList");
                    params = new IVFFLATParams(NList);
                } else if ("IVFPQParams".equals(paramsType)) {
                    Integer NList = (Integer) paramsMap.get("NList");
                    Integer M = (Integer) paramsMap.get("M");
                    params = new IVFPQParams(NList, M);
                } else if ("IVFSQ8Params".equals(paramsType)) {
                    Integer NList = (Integer) paramsMap.get("NList");
                    params = new IVFSQ8Params(NList);
                } else if ("IVF_FLAT".equals(paramsType)) {

                }
                // The column precision is passed as the vector dimension, the same slot getTable
                // fills with the dimension.
                builder.addField(new VectorIndex(columnName, column.getPrecision(),indexType,metricType,params));
            } else {
                // Only a column named exactly "id" becomes the primary key, and every other scalar
                // column is indexed as a filter field.
                if ("id".equals(columnName)) {
                    builder.addField(new FilterIndex(columnName, type, IndexType.PRIMARY_KEY));
                } else {
                    builder.addField(new FilterIndex(columnName, type, IndexType.FILTER));
                }
            }
        }
        // The collection is created in a single call after all fields are added, so an exception
        // while reading any column means nothing is created on the server.
        CreateCollectionParam collectionParam = builder.build();
        db.createCollection(collectionParam);
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(tableName);
        List<BracketColumnMetadata> columns=new ArrayList<>();
        // describeCollection fetches the definition from the server, and each index field becomes
        // one column in the order the server returns them.
        Collection collection=vectorDBClient.database(schema).describeCollection(tableName);
        List<IndexField> indexes=collection.getIndexes();
        for(IndexField indexField:indexes){
            BracketColumnMetadata columnMetadata=new BracketColumnMetadata();
            columnMetadata.setName(indexField.getFieldName());
            // The data type goes through VectorDBUtils.toDataType, while the original type keeps
            // the field type's raw value.
            columnMetadata.setType(VectorDBUtils.toDataType(indexField.getFieldType()));
            columnMetadata.setOriginalType(indexField.getFieldType().getValue());
            // Dimension and index tags are filled in only for a field named "vector"; any other
            // field gets just its name and types.
            if("vector".equals(indexField.getFieldName())){
                columnMetadata.setPrecision(indexField.getDimension());
                columnMetadata.addTag("indexType",indexField.getIndexType().toString());
                columnMetadata.addTag("metricType",indexField.getMetricType().toString());
                HashMap<String,Serializable> map=new HashMap<>();
                if(indexField.getParams()!=null) {
                    // The simple class name doubles as the paramsType value that createTable
                    // branches on; a params class not matched below still records paramsType but
                    // no values.
                    String paramsType = indexField.getParams().getClass().getSimpleName();
                    map.put("paramsType", paramsType);
                    if ("HNSWParams".equals(paramsType)) {
                        HNSWParams hnswParams = (HNSWParams) indexField.getParams();
                        Integer M = hnswParams.getM();
                        Integer efConstruction = hnswParams.getEfConstruction();
                        map.put("M", M);
                        map.put("efConstruction", efConstruction);
                    } else if ("IVFFLATParams".equals(paramsType)) {
                        IVFFLATParams ivfFlatParams = (IVFFLATParams) indexField.getParams();
                        Integer NList = ivfFlatParams.getNList();
                        map.put("NList", NList);
                    } else if ("IVFPQParams".equals(paramsType)) {
                        IVFPQParams ivfpqParams = (IVFPQParams) indexField.getParams();
                        Integer NList = ivfpqParams.getNList();
                        Integer M = ivfpqParams.getM();
                        map.put("NList", NList);
                        map.put("M", M);
                    } else if ("IVFSQ8Params".equals(paramsType)) {
                        IVFSQ8Params ivfsq8Params = (IVFSQ8Params) indexField.getParams();
                        Integer NList = ivfsq8Params.getNList();
                        map.put("NList", NList);
                    }
                    // The params tag is added only when the index has params, so createTable then
                    // sees a null map and passes null params.
                    columnMetadata.addTag("params", map);
                }
            }
            columns.add(columnMetadata);
        }
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }

    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) {
        // If no field is named "id", the entity comes back with none of its fields set; if one is,
        // catalog, schema and table come from the arguments, and both the key name and its single
        // column are "id".
        PrimaryKeyEntity primaryKeyEntity = new PrimaryKeyEntity();
        Collection collection = vectorDBClient.database(schema).describeCollection(tableName);
        List<IndexField> indexes =collection.getIndexes();
        for(IndexField indexField:indexes){
            if(indexField.getFieldName().equals("id")) {
                primaryKeyEntity.setCatalog(catalog);
                primaryKeyEntity.setSchema(schema);
                primaryKeyEntity.setTableName(tableName);
                primaryKeyEntity.setColumns(Collections.singletonList("id"));
                primaryKeyEntity.setName("id");
            }
        }
        return primaryKeyEntity;
    }
}
