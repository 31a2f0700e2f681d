/*
 * Adds schema management to the Milvus source: collections are read, created and dropped as
 * tables, indexes are created, listed and dropped, and primary keys are reported. Each operation
 * is one call on the client that the parent source opened, so open must run before any of them,
 * and a returned exception is rethrown as a Bracket exception. Column metadata round-trips through
 * text: getTable stores each field's type enum name as the original type, and createTable maps
 * that name back through getDataType. Precision carries the maximum length for VarChar fields and
 * the dimension for every other type.
 */
package org.gardavan.brackets.milvus;

import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.param.index.DescribeIndexParam;
import io.milvus.param.index.DropIndexParam;
import io.milvus.response.DescCollResponseWrapper;
import io.milvus.response.DescIndexResponseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.PlRowSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ManageableMilvusSource
 * @Description milvus Manager
 */
public class ManageableMilvusSource extends MilvusSource
        implements ManageableDbSource {
    private static final Logger logger =
            LoggerFactory.getLogger(ManageableMilvusSource.class);

    public ManageableMilvusSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Describes the collection named tableName and builds one column per field, in field order.
     * Fields flagged as primary key are gathered into the key sequence, which is left unset when
     * no field is flagged.
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) throws BracketException{
        BracketColumnSetMetadata bracketColumnSetMetadata =
                new BracketColumnSetMetadata(tableName);
        R<DescribeCollectionResponse> respDescribeCollection =
                milvusClient.describeCollection(DescribeCollectionParam.newBuilder()
                        .withCollectionName(tableName).build());
        // A failed call carries its cause in getException, so the check runs before getData is
        // wrapped; otherwise the wrapper would be built from missing data.
        if (respDescribeCollection.getException() != null) {
            throw new BracketException(respDescribeCollection.getException());
        }
        List<BracketColumnMetadata> columns = new ArrayList<>();
        DescCollResponseWrapper wrapperDescribeCollection =
                new DescCollResponseWrapper(respDescribeCollection.getData());
        List<FieldType> fields = wrapperDescribeCollection.getFields();
        List<String> keyColumn = new ArrayList<>();
        for (FieldType fieldType : fields) {
            BracketColumnMetadata column = new BracketColumnMetadata();
            column.setName(fieldType.getName());
            column.setType(MilvusUtils.toDataType(
                    fieldType.getDataType()));
            // Only VarChar uses max length; every other type takes its dimension, so a scalar
            // field gets whatever dimension the field type reports.
            if (fieldType.getDataType() == DataType.VarChar) {
                column.setPrecision(fieldType.getMaxLength());
            } else {
                column.setPrecision(fieldType.getDimension());
            }
            // Stores the enum name, e.g. "FloatVector"; getDataType lowercases it to "floatvector"
            // and maps it back to the same enum, so createTable can rebuild the field from this
            // value.
            column.setOriginalType(fieldType.getDataType().name());
            if (fieldType.isPrimaryKey()) {
                keyColumn.add(fieldType.getName());
            }
            columns.add(column);
        }
        if (!keyColumn.isEmpty()) {
            bracketColumnSetMetadata.setKeySequence(new ColumnSequence(keyColumn));
        }
        bracketColumnSetMetadata.setColumns(columns);

        return bracketColumnSetMetadata;
    }

    /**
     * Builds one field type per metadata column, then sends a single create request for the
     * collection named by the metadata. A failed request becomes a checked BracketException.
     */
    @Override
    public void createTable(String catalog, String schema,
                            BracketColumnSetMetadata tableMetadata) throws BracketException {

        String tableName = tableMetadata.getName();
        List<BracketColumnMetadata> columns = tableMetadata.getColumns();
        List<FieldType> fieldTypes = new ArrayList<>();
        // Metadata without a key sequence is refused with an unchecked exception before any field
        // is built.
        if (tableMetadata.getKeySequence() == null) {
            throw new BracketRuntimeException("key can't be empty");
        }
        List<String> keys = tableMetadata.getKeySequence()
                .getColumnNames();
        for (BracketColumnMetadata column : columns) {
            boolean isPrimaryKey = false;
            // Exact name match, so a column is a primary key only when its name appears verbatim
            // in the key sequence.
            if (keys.contains(column.getName())) {
                isPrimaryKey = true;
            }
            FieldType.Builder builder = FieldType.newBuilder();
            builder.withName(column.getName());
            // getDataType lowercases the original type, so that value must be non-null; a name it
            // doesn't list yields a null data type here.
            builder.withDataType(getDataType(column.getOriginalType()));
            builder.withPrimaryKey(isPrimaryKey);
            // Precision 0 or below sets neither value. Example: original type "VarChar" with
            // precision 256 sets max length 256, while "FloatVector" with precision 128 sets
            // dimension 128.
            if (column.getPrecision() > 0) {
                if (getDataType(column.getOriginalType())
                        == DataType.VarChar) {
                    builder.withMaxLength(column.getPrecision());
                } else {
                    builder.withDimension(column.getPrecision());
                }
            }
            FieldType fieldType = builder.build();
            fieldTypes.add(fieldType);
        }
        // Fields are added in the same order as the metadata's columns.
        CreateCollectionParam.Builder builder =
                CreateCollectionParam.newBuilder()
                        .withCollectionName(tableName)
                        .withShardsNum(2);
        for (FieldType fieldType : fieldTypes) {
            builder.addFieldType(fieldType);
        }
        CreateCollectionParam createCollectionReq =
                builder.build();
        R<RpcStatus> rpcStatusR =
                milvusClient.createCollection(createCollectionReq);
        if (rpcStatusR.getException() != null) {
            throw new BracketException(rpcStatusR.getException());
        }
    }

    /**
     * Case-insensitive map from a type name to the Milvus DataType enum. Any name not listed
     * returns null rather than throwing, and a null argument fails in toLowerCase.
     */
    public DataType getDataType(String type) {
        DataType dataType = null;
        switch (type.toLowerCase()) {
            case "none":
                dataType = DataType.None;
                break;
            case "bool":
                dataType = DataType.Bool;
                break;
            case "int8":
                dataType = DataType.Int8;
                break;
            case "int16":
                dataType = DataType.Int16;
                break;
            case "int32":
                dataType = DataType.Int32;
                break;
            case "int64":
                dataType = DataType.Int64;
                break;
            case "float":
                dataType = DataType.Float;
                break;
            case "double":
                dataType = DataType.Double;
                break;
            case "varchar":
                dataType = DataType.VarChar;
                break;
            case "binaryvector":
                dataType = DataType.BinaryVector;
                break;
            case "floatvector":
                dataType = DataType.FloatVector;
                break;
            case "unrecognized":
                dataType = DataType.UNRECOGNIZED;
                break;
            default:
                break;
        }
        return dataType;
    }

    /**
     * Drops the collection named tableName and turns a failed call into a checked
     * BracketException.
     */
    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException{
        R<RpcStatus> rpcStatusR =
                milvusClient.dropCollection(DropCollectionParam.newBuilder()
                        .withCollectionName(tableName).build());
        if (rpcStatusR.getException() != null) {
            throw new BracketException(rpcStatusR.getException());
        }
    }

    /**
     * Creates the index on the first listed column only, so the entity needs at least one column.
     * Metric is Hamming for the two binary index types and L2 for all others, including a null
     * type. With sync mode off, the request returns without waiting for the index build. Failures
     * surface as an unchecked BracketRuntimeException.
     */
    @Override
    public void addIndex(IndexEntity index) {

        // The lookup is case-sensitive and returns null for unknown names, so types must come in
        // the lowercase form that showIndex produces.
        IndexType type= getIndexType(index.getType());
        final String INDEX_PARAM = "{\"nlist\":1024}";
        R<RpcStatus> status =    milvusClient.createIndex(CreateIndexParam.newBuilder()
                .withCollectionName(index.getTableName())
                .withIndexName(index.getName())
                .withFieldName(index.getColumns().get(0))
                .withIndexType(type)
                .withMetricType(type == IndexType.BIN_FLAT || type == IndexType.BIN_IVF_FLAT
                        ? MetricType.HAMMING : MetricType.L2)
                .withExtraParam(INDEX_PARAM)
                .withSyncMode(Boolean.FALSE)
                .build());
        if (status.getException() != null) {
            throw new BracketRuntimeException(status.getException());
        }
    }
    /**
     * Exact, case-sensitive match of lowercase names to IndexType constants; anything else returns
     * null.
     */
    private IndexType getIndexType(String type) {
        IndexType indexType = null;
        switch (type) {
            case "invalid":
                indexType = IndexType.INVALID;
                break;
            case "flat":
                indexType = IndexType.FLAT;
                break;
            case "ivf_flat":
                indexType = IndexType.IVF_FLAT;
                break;
            case "ivf_sq8":
                indexType = IndexType.IVF_SQ8;
                break;
            case "ivf_pq":
                indexType = IndexType.IVF_PQ;
                break;
            case "hnsw":
                indexType = IndexType.HNSW;
                break;
            case "diskann":
                indexType = IndexType.DISKANN;
                break;
            case "autoindex":
                indexType = IndexType.AUTOINDEX;
                break;
            case "scann":
                indexType = IndexType.SCANN;
                break;
            case "gpu_ivf_flat":
                indexType = IndexType.GPU_IVF_FLAT;
                break;
            case "gpu_ivf_pq":
                indexType = IndexType.GPU_IVF_PQ;
                break;
            case "bin_flat":
                indexType = IndexType.BIN_FLAT;
                break;
            case "bin_ivf_flat":
                indexType = IndexType.BIN_IVF_FLAT;
                break;
            case "trie":
                indexType = IndexType.TRIE;
                break;
            case "stl_sort":
                indexType = IndexType.STL_SORT;
                break;
            default:
                break;
        }
        return indexType;
    }
    /**
     * Drops the named index from the named collection and turns a failed call into a checked
     * BracketException.
     */
    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        R<RpcStatus> rpcStatusR =
                milvusClient.dropIndex(DropIndexParam.newBuilder()
                        .withCollectionName(tableName).withIndexName(indexName)
                        .build());
        if (rpcStatusR.getException() != null) {
            throw new BracketException(rpcStatusR.getException());
        }
    }

    /**
     * Lists the collection's indexes as entities holding name, lowercase type and the indexed
     * field.
     */
    @Override
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName) throws BracketException {
        List<IndexEntity> result = new ArrayList<>();
        DescribeIndexParam.Builder builder =
                DescribeIndexParam.newBuilder();
        builder.withCollectionName(tableName);
        R<DescribeIndexResponse> rpcStatusR =
                milvusClient.describeIndex(builder.build());
        // The IndexNotExist status is tested before the exception, so a collection without indexes
        // yields an empty list instead of an error.
        if (rpcStatusR.getStatus() == R.Status.IndexNotExist.getCode()) {
            return result;
        }
        if (rpcStatusR.getException() != null) {
            throw new BracketException(rpcStatusR.getException());
        }
        DescIndexResponseWrapper wrapper =
                new DescIndexResponseWrapper(rpcStatusR.getData());
        List<io.milvus.response.DescIndexResponseWrapper.IndexDesc> list =
                wrapper.getIndexDescriptions();
        for (io.milvus.response.DescIndexResponseWrapper.IndexDesc index : list) {
            IndexEntity indexEntity = new IndexEntity();
            indexEntity.setName(index.getIndexName());
            // Lowercased, e.g. IVF_FLAT becomes "ivf_flat", the spelling getIndexType accepts, so
            // listed entities can be fed back to addIndex.
            indexEntity.setType(index.getIndexType().getName().toLowerCase());
            // Each description names one field, so every entity holds a single-element,
            // unmodifiable column list.
            indexEntity.setColumns(Collections.singletonList(index.getFieldName()));
            result.add(indexEntity);
        }
        return result;
    }

    /**
     * Makes the same describe call as getTable but keeps only primary-key field names. It returns
     * null, not an empty entity, when no field is flagged.
     */
    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        R<DescribeCollectionResponse> respDescribeCollection =
                milvusClient.describeCollection(DescribeCollectionParam.newBuilder()
                        .withCollectionName(tableName).build());
        if (respDescribeCollection.getException() != null) {
            throw new BracketException(respDescribeCollection.getException());
        }
        DescCollResponseWrapper wrapperDescribeCollection =
                new DescCollResponseWrapper(respDescribeCollection.getData());
        List<FieldType> fields = wrapperDescribeCollection.getFields();
        List<String> keyColumn = new ArrayList<>();
        for (FieldType fieldType : fields) {
            if (fieldType.isPrimaryKey()) {
                keyColumn.add(fieldType.getName());
            }
        }
        if (!keyColumn.isEmpty()) {
            PrimaryKeyEntity primaryKeyEntity = new PrimaryKeyEntity();
            primaryKeyEntity.setColumns(keyColumn);
            primaryKeyEntity.setTableName(tableName);
            return primaryKeyEntity;
        } else {
            return null;
        }
    }

    /**
     * Delegates to getData with a limit of 1000, which loads the queried collection before the
     * query and releases it after.
     */
    @Override
    public PlRowSet queryBySql(String queryDsl) {
        return getData(queryDsl, 1000);
    }
}
