// Stand-in for a Milvus server (none runs here): answers the Milvus Java SDK's gRPC calls, holding collections, indexes and rows in memory.
package org.gardavan.brackets.milvusserver;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.*;
import io.milvus.response.FieldDataWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves Milvus gRPC calls from memory: a map of databases, each mapping collection names to a
 * renumbered schema, shard count, loaded flag, indexes and rows kept as field-name maps. Every
 * handler is synchronized on the one instance, looks up the collection by database and name, and
 * replies once, with CollectionNotExists when the collection is missing. An insert spreads its
 * columns across new rows. A query needs a prior loadCollection; it filters rows by an and-joined
 * expression, pages them by offset and limit, and rebuilds columns for the requested fields. Calls
 * not overridden here, such as search, get gRPC's default UNIMPLEMENTED reply.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    private static final Pattern CONDITION = Pattern.compile("^\\s*(\\w+)\\s*(==|!=|>=|<=|>|<|\\bin\\b|\\blike\\b)\\s*(.+?)\\s*$");

    /** Database name to its collections by name. */
    private final Map<String, Map<String, Collection>> databases = new LinkedHashMap<>();

    private long lastId;

    static class Collection {
        long id;
        CollectionSchema schema;
        int shards;
        boolean loaded;
        final Map<String, IndexDescription> indexes = new LinkedHashMap<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
    }

    public MilvusServer() {
        databases.put("default", new LinkedHashMap<>());
    }

    /** Serves on 127.0.0.1 at the port (0: a free one). */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(new MilvusServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 19530);
        System.out.println("Milvus stand-in on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    private static Status error(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setCode(code.getNumber()).setReason(reason).build();
    }

    private static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    private Map<String, Collection> database(String name) {
        return databases.getOrDefault(name.isEmpty() ? "default" : name, Collections.emptyMap());
    }

    private Collection collection(String database, String name) {
        return database(database).get(name);
    }

    private static Status missing(String name) {
        return error(ErrorCode.CollectionNotExists, "can't find collection: " + name);
    }

    @Override
    public synchronized void listDatabases(ListDatabasesRequest request, StreamObserver<ListDatabasesResponse> observer) {
        reply(observer, ListDatabasesResponse.newBuilder().setStatus(OK).addAllDbNames(databases.keySet()).build());
    }

    @Override
    public synchronized void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        Map<String, Collection> collections = database(request.getDbName());
        ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(OK);
        for (String name : request.getCollectionNamesCount() > 0 ? request.getCollectionNamesList() : collections.keySet()) {
            Collection collection = collections.get(name);
            if (collection == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(missing(name)).build());
                return;
            }
            if (request.getType() != ShowType.InMemory || collection.loaded) {
                response.addCollectionNames(name).addCollectionIds(collection.id).addInMemoryPercentages(collection.loaded ? 100 : 0);
            }
        }
        reply(observer, response.build());
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        Map<String, Collection> collections = database(request.getDbName());
        if (!databases.containsKey(request.getDbName().isEmpty() ? "default" : request.getDbName())) {
            reply(observer, error(ErrorCode.UnexpectedError, "database not found: " + request.getDbName()));
            return;
        }
        if (collections.containsKey(request.getCollectionName())) {
            reply(observer, error(ErrorCode.UnexpectedError, "collection already exists: " + request.getCollectionName()));
            return;
        }
        Collection collection = new Collection();
        try {
            CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
            CollectionSchema.Builder numbered = schema.toBuilder().clearFields();
            for (FieldSchema field : schema.getFieldsList()) {
                numbered.addFields(field.toBuilder().setFieldID(100 + numbered.getFieldsCount()));
            }
            collection.schema = numbered.build();
        } catch (IOException e) {
            reply(observer, error(ErrorCode.IllegalArgument, e.getMessage()));
            return;
        }
        collection.id = ++lastId;
        collection.shards = request.getShardsNum();
        collections.put(request.getCollectionName(), collection);
        reply(observer, OK);
    }

    @Override
    public synchronized void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        reply(observer, collection == null ? DescribeCollectionResponse.newBuilder().setStatus(missing(request.getCollectionName())).build()
                : DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(collection.schema).setCollectionID(collection.id)
                .setCollectionName(request.getCollectionName()).setShardsNum(collection.shards).build());
    }

    @Override
    public synchronized void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        reply(observer, database(request.getDbName()).remove(request.getCollectionName()) == null
                ? missing(request.getCollectionName()) : OK);
    }

    @Override
    public synchronized void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        if (collection != null) {
            // Loading finishes at once in this stub, while Milvus loads a collection in the
            // background and reports its progress separately.
            collection.loaded = true;
        }
        reply(observer, collection == null ? missing(request.getCollectionName()) : OK);
    }

    @Override
    public synchronized void releaseCollection(ReleaseCollectionRequest request, StreamObserver<Status> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        if (collection != null) {
            collection.loaded = false;
        }
        reply(observer, collection == null ? missing(request.getCollectionName()) : OK);
    }

    @Override
    public synchronized void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        if (collection == null) {
            reply(observer, missing(request.getCollectionName()));
        } else if (collection.indexes.values().stream().anyMatch(index -> index.getFieldName().equals(request.getFieldName()))) {
            reply(observer, error(ErrorCode.UnexpectedError, "at most one distinct index is allowed per field"));
        } else {
            String name = request.getIndexName().isEmpty() ? request.getFieldName() : request.getIndexName();
            // The index is stored as Finished straight away, while Milvus builds indexes in the
            // background and can report them in progress first.
            collection.indexes.put(name, IndexDescription.newBuilder().setIndexName(name).setIndexID(++lastId)
                    .setFieldName(request.getFieldName()).addAllParams(request.getExtraParamsList())
                    .setState(IndexState.Finished).build());
            reply(observer, OK);
        }
    }

    @Override
    public synchronized void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        List<IndexDescription> indexes = collection == null ? new ArrayList<>() : collection.indexes.values().stream()
                .filter(index -> request.getIndexName().isEmpty() || index.getIndexName().equals(request.getIndexName()))
                .collect(Collectors.toList());
        reply(observer, DescribeIndexResponse.newBuilder().setStatus(collection == null ? missing(request.getCollectionName())
                : indexes.isEmpty() ? error(ErrorCode.IndexNotExist, "index not found") : OK).addAllIndexDescriptions(indexes).build());
    }

    @Override
    public synchronized void dropIndex(DropIndexRequest request, StreamObserver<Status> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        reply(observer, collection == null ? missing(request.getCollectionName())
                : collection.indexes.remove(request.getIndexName()) == null ? error(ErrorCode.IndexNotExist, "index not found") : OK);
    }

    @Override
    public synchronized void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        if (collection == null) {
            reply(observer, MutationResult.newBuilder().setStatus(missing(request.getCollectionName())).build());
            return;
        }
        int first = collection.rows.size();
        for (int i = 0; i < request.getNumRows(); i++) {
            collection.rows.add(new LinkedHashMap<>());
        }
        for (FieldData data : request.getFieldsDataList()) {
            List<?> values = new FieldDataWrapper(data).getFieldData();
            for (int i = 0; i < values.size(); i++) {
                collection.rows.get(first + i).put(data.getFieldName(), values.get(i));
            }
        }
        // Only the count comes back, and no primary keys are generated; Milvus returns the IDs of
        // the inserted rows in the mutation result.
        reply(observer, MutationResult.newBuilder().setStatus(OK).setInsertCnt(request.getNumRows()).build());
    }

    @Override
    public synchronized void flush(FlushRequest request, StreamObserver<FlushResponse> observer) {
        // Nothing is sealed and no segment IDs are returned, unlike a Milvus flush.
        reply(observer, FlushResponse.newBuilder().setStatus(OK).build());
    }

    @Override
    public synchronized void query(QueryRequest request, StreamObserver<QueryResults> observer) {
        Collection collection = collection(request.getDbName(), request.getCollectionName());
        if (collection == null || !collection.loaded) {
            reply(observer, QueryResults.newBuilder().setStatus(collection == null ? missing(request.getCollectionName())
                    : error(ErrorCode.UnexpectedError, "collection not loaded")).build());
            return;
        }
        Map<String, String> params = request.getQueryParamsList().stream()
                .collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue));
        Predicate<Map<String, Object>> filter = row -> true;
        // Conditions can only be joined by && or and, while Milvus expressions also support or,
        // not and parentheses.
        for (String condition : request.getExpr().trim().isEmpty() ? new String[0] : request.getExpr().split("&&|\\band\\b")) {
            filter = filter.and(condition(condition));
        }
        List<Map<String, Object>> rows = collection.rows.stream().filter(filter)
                .skip(Long.parseLong(params.getOrDefault("offset", "0")))
                .limit(Long.parseLong(params.getOrDefault("limit", String.valueOf(Long.MAX_VALUE)))).collect(Collectors.toList());
        QueryResults.Builder results = QueryResults.newBuilder().setStatus(OK).setCollectionName(request.getCollectionName());
        for (FieldSchema field : collection.schema.getFieldsList()) {
            if (field.getIsPrimaryKey() || request.getOutputFieldsList().contains(field.getName())
                    || request.getOutputFieldsList().contains("*")) {
                results.addOutputFields(field.getName()).addFieldsData(column(field,
                        rows.stream().map(row -> row.get(field.getName())).collect(Collectors.toList())));
            }
        }
        reply(observer, results.build());
    }

    /** One condition of a boolean expression: field op value, value a number, a quoted string or a [list]. */
    private static Predicate<Map<String, Object>> condition(String text) {
        Matcher m = CONDITION.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot parse expression: " + text);
        }
        String field = m.group(1);
        String operator = m.group(2);
        List<Object> values = new ArrayList<>();
        for (String value : m.group(3).replaceAll("^\\[|\\]$", "").split("\\s*,\\s*")) {
            values.add(value.matches("\".*\"|'.*'") ? value.substring(1, value.length() - 1) : (Object) Double.valueOf(value));
        }
        return row -> {
            Object value = row.get(field);
            Object first = values.get(0);
            int order = value instanceof Number && first instanceof Number
                    ? Double.compare(((Number) value).doubleValue(), (Double) first) : String.valueOf(value).compareTo(first.toString());
            switch (operator) {
                case "in": return values.stream().anyMatch(v -> v instanceof Number && value instanceof Number
                        ? ((Number) value).doubleValue() == (Double) v : v.equals(value));
                case "like": return String.valueOf(value).matches(first.toString().replace("%", ".*").replace("_", "."));
                case "==": return order == 0;
                case "!=": return order != 0;
                case ">": return order > 0;
                case ">=": return order >= 0;
                case "<": return order < 0;
                default: return order <= 0;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static FieldData column(FieldSchema field, List<Object> values) {
        FieldData.Builder data = FieldData.newBuilder().setFieldName(field.getName()).setFieldId(field.getFieldID()).setType(field.getDataType());
        List<Object> present = values.stream().filter(v -> v != null).collect(Collectors.toList());
        ScalarField.Builder scalars = ScalarField.newBuilder();
        switch (field.getDataType()) {
            case FloatVector:
                int dim = field.getTypeParamsList().stream().filter(p -> p.getKey().equals("dim"))
                        .mapToInt(p -> Integer.parseInt(p.getValue())).findFirst().orElse(0);
                return data.setVectors(VectorField.newBuilder().setDim(dim).setFloatVector(FloatArray.newBuilder()
                        .addAllData(present.stream().flatMap(v -> ((List<Float>) v).stream()).collect(Collectors.toList())))).build();
            case Bool: scalars.setBoolData(BoolArray.newBuilder().addAllData((List) present)); break;
            case Int8: case Int16: case Int32: scalars.setIntData(IntArray.newBuilder().addAllData((List) present)); break;
            case Int64: scalars.setLongData(LongArray.newBuilder().addAllData((List) present)); break;
            case Float: scalars.setFloatData(FloatArray.newBuilder().addAllData((List) present)); break;
            case Double: scalars.setDoubleData(DoubleArray.newBuilder().addAllData((List) present)); break;
            default: scalars.setStringData(StringArray.newBuilder().addAllData(present.stream().map(String::valueOf)
                    .collect(Collectors.toList())));
        }
        return data.setScalars(scalars).build();
    }
}
