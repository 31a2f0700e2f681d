/*
 * Exposes one Milvus collection, in a given database, as a structured data object tagged as a
 * non-modifiable table. A paged read loads the collection and describes its schema into column
 * metadata. It then queries one page with every field as an output and turns the per-field value
 * lists into rows ordered by the schema, then releases the collection. An SQL read runs through a
 * MilvusQuerier and copies its record set into a row set whose columns carry only names.
 */
package org.gardavan.brackets.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.QueryResults;
import io.milvus.param.R;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ReleaseCollectionParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.FieldDataWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.milvus.MilvusQuerier;

public class MilvusTableDataObject extends AbstractDataObject implements StructedSolidDataObject {
    protected String name;//表集名
    /**
     * Shared client used for every load, describe, query and release call made by this object.
     */
    protected MilvusServiceClient milvusClient;
    protected String catalog;//所在的database名

    public MilvusTableDataObject(String catalog, String name, String url,
                                 MilvusServiceClient milvusClient) {
        super(DataObjectType.STRUCTED, url);
        this.name = name;
        this.catalog = catalog;
        this.milvusClient = milvusClient;
        // Tags advertise the object as a table that callers should not modify.
        addTag("entityType", "TABLE");
        addTag("modifiable", "false");
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) {
        // The collection is loaded before querying and released after the rows are built, so each
        // paged read pays a load and release.
        milvusClient.loadCollection(LoadCollectionParam.newBuilder()
                .withDatabaseName(catalog)
                .withCollectionName(name)
                .build());

        ColumnSetMetadata columnSetMetadata = getColumnSetMetadata(name);
        List<String> outFields = columnSetMetadata.getColumns().stream()
                .map(ColumnMetadata::getName)
                .collect(Collectors.toList());
        GeneralPlRowSet set = new GeneralPlRowSet(name, columnSetMetadata);
        // Pages are 1-based: pageNo 3 with pageSize 20 gives offset 40 and limit 20. Casting the
        // first operand to long makes the whole product long.
        QueryParam queryParam = QueryParam.newBuilder()
                .withCollectionName(name)
                .withConsistencyLevel(ConsistencyLevelEnum.EVENTUALLY)
                .withOutFields(outFields)
                .withOffset((long) (page.getPageNo() - 1) * page.getPageSize())
                .withLimit((long) page.getPageSize())
                .build();
        R<QueryResults> respQuery = milvusClient.query(queryParam);
        // Query results come back field by field, possibly in an order other than the schema's, so
        // each returned field's schema position is computed first.
        int []posMappings = posMappings(columnSetMetadata.getColumns(), respQuery.getData().getFieldsDataList());
        List<Iterator> fieldIterators = getFieldIterators(respQuery.getData().getFieldsDataList());
        // Each pass takes the next value from every field iterator to build one row. An exhausted
        // iterator leaves null at its position. The loop ends when no iterator yields a value.
        while (true){
            Object []record = new Object[fieldIterators.size()];
            int i = 0;
            int hasValue = 0;
            for(Iterator it : fieldIterators){
                if(!it.hasNext()){
                    ++i;
                    continue;
                }
                record[posMappings[i++]] = it.next();
                ++hasValue;
            }
            if(hasValue == 0){
                break;
            }
            set.addRow(record);
        }
        milvusClient.releaseCollection(ReleaseCollectionParam.newBuilder()
                .withCollectionName(name)
                .build());
        return set;
    }

    /**
     * FieldDataWrapper exposes each field's values as a list. The iterators keep the order of
     * fieldDatas, which is the order posMappings indexes.
     */
    protected List<Iterator> getFieldIterators(List<FieldData> fieldDatas){
        List<Iterator> fieldIterators = new LinkedList<>();
        for(FieldData fieldData : fieldDatas){
            FieldDataWrapper dataWrapper = new FieldDataWrapper(fieldData);
            fieldIterators.add(dataWrapper.getFieldData().iterator());
        }

        return fieldIterators;
    }

    /**
     * Entry i holds the schema index of the i-th returned field. For columns [id, vec, tag] and
     * returned fields [vec, id, tag], the result is [1, 0, 2].
     */
    protected int[] posMappings(List<ColumnMetadata> columnMetadatas, List<FieldData> fieldDatas){
        int[] posMappings = new int[columnMetadatas.size()];
        int i = 0;
        for(FieldData fieldData : fieldDatas){
            posMappings[i++] = findPos(columnMetadatas, fieldData.getFieldName());
        }

        return posMappings;
    }

    /**
     * Linear scan with an exact, case-sensitive name match. A returned field missing from the
     * schema throws instead of being dropped.
     */
    protected int findPos(List<ColumnMetadata> columnMetadatas, String name){
        int i = 0;
        for(ColumnMetadata metadata : columnMetadatas){
            if(metadata.getName().equals(name)){
                return i;
            }
            ++i;
        }

        throw new IllegalArgumentException(String.format("There is no column named '%s'!", name));
    }

    /**
     * Describes the collection named by this object within catalog. Each Milvus field becomes a
     * column that keeps the Milvus type name as its original type and a type mapped by
     * MilvusUtils.
     */
    public ColumnSetMetadata getColumnSetMetadata(String schema) {
        R<DescribeCollectionResponse> respDescribeCollection = milvusClient.describeCollection(
                DescribeCollectionParam.newBuilder()
                        .withDatabaseName(catalog)
                        .withCollectionName(name)
                        .build()
        );
        List<FieldSchema> fieldSchemas = respDescribeCollection.getData().getSchema().getFieldsList();
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(name);
        List<ColumnMetadata> columns = new ArrayList<>();
        for(FieldSchema fieldSchema : fieldSchemas){
            ColumnMetadata column = new GeneralColumnMetadata();
            column.setName(fieldSchema.getName());
            column.setOriginalType(fieldSchema.getDataType().name());
            column.setType(MilvusUtils.toDataType(fieldSchema.getDataType()));
            columns.add(column);
        }
        metadata.setColumns(columns);
        return metadata;
    }

    public boolean isSupportSqlRequest() {
        return true;
    }

    /**
     * A new querier is built per call around the shared client. The resulting columns have names
     * but no types.
     */
    public PlRowSet getData(String sql) throws IOException {
        MilvusQuerier milvusQuerier = new MilvusQuerier(milvusClient);
        RecordSet recordSet = milvusQuerier.query(sql);
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(name);
        List<ColumnDefinition> columns = recordSet.getRecordSetDefinition().getColumns();
        for(ColumnDefinition column : columns){
            // This local shadows the name field only inside the loop. The row set below is named
            // after the collection.
            String name = column.getName();
            metadata.addColumn(new GeneralColumnMetadata(name));
        }
        GeneralPlRowSet set = new GeneralPlRowSet(name, metadata);
        List<Object[]> records = recordSet.getRecords();
        for(Object[] record : records){
            Serializable[] data = new Serializable[record.length];
            for(int i = 0; i < record.length; ++i) {
                // Every value must be Serializable, or the cast throws ClassCastException.
                data[i] = (Serializable) record[i];
            }
            set.addRow(data);
        }

        return set;
    }

    public PlRowSet getData(String sql, int limit) throws IOException {
        // Delegates to the single-argument form.
        return getData(sql);
    }
}
