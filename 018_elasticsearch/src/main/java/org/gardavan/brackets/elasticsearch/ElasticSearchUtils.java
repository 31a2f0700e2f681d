/*
 * Connects Elasticsearch to the table-style metadata and row-set types. It builds a REST client,
 * lists indexes, turns index mappings into column metadata and column metadata back into mapping
 * bodies, and runs queries. There are two query paths. getData rewrites a SQL string so
 * EsDataQuerier sees one placeholder table, while getDataByDsl sends a raw search body and decodes
 * the hits itself. Both read the mapping first to learn column types, then convert values row by
 * row, and only then build column metadata, because array values found during conversion change
 * the shared type map. toDataType supplies the Elasticsearch-to-DataType mapping for both the
 * metadata and the query paths.
 */
package org.gardavan.brackets.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.gardavan.base.types.ArrayType;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.DoubleType;
import org.gardavan.base.types.MapType;
import org.gardavan.base.types.StringType;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.sd.TableEntry;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.operand.OperandContextArrayList;
import org.gardavan.moql.querier.es.EsDataQuerier;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;

public class ElasticSearchUtils
{

    /**
     * Scheme given to every HttpHost built in restHighLevelClient, so connections use plain HTTP.
     */
    private static final String SCHEMA = "http";

    /**
     * Key read from each address map for the host name; the value is cast to String.
     */
    static final String HOST = "host";

    /**
     * Key read from each address map for the port; the value is cast to int, so it must be stored
     * as an Integer.
     */
    static final String PORT = "port";

    static final String SPLIT_CHAR = ",";

    /**
     * Key under which a mapping nests its field definitions, both at the top level and inside
     * object fields.
     */
    static final String MAPPING_PROPERTIES = "properties";

    static final String MAPPING_TYPE = "type";

    /**
     * Tag name under which a column set keeps index settings, read back by getSettings.
     */
    public static final String SETTINGS = "settings";

    /* tags of the column's own attributes, not mapping parameters */
    private static final List<String> COLUMN_ATTRIBUTE_TAGS = Arrays.asList(GeneralColumnMetadata.T_COL_ORG_TYPE,
            GeneralColumnMetadata.T_COL_PRECISION, GeneralColumnMetadata.T_COL_SCALE,
            GeneralColumnMetadata.T_COL_DEFAULT_VALUE, GeneralColumnMetadata.T_COL_KEY);

    /**
     * Date pattern used to parse date fields whose mapping gives no format of its own.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Reserved column names filled from each hit's metadata rather than its source; getColumns
     * places them first in the order _index, _id, _type, _score.
     */
    public static final String COLUMN_INDEX = "_index";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_SCOUR = "_score";

    public static final String COLUMN_TYPE = "_type";

    /**
     * Returns the map stored under the settings tag, or null when the tag is absent; the cast is
     * unchecked, so values that are not strings only fail when a caller reads them.
     */
    public static Map<String, String> getSettings(
            BracketColumnSetMetadata bracketColumnSetMetadata)
    {
        Map<String, String> settings = (Map) bracketColumnSetMetadata
                .getAllTags().get(SETTINGS);
        return settings;
    }

    /**
     * Wraps the column definitions in a map with a single properties key, the shape of a mapping
     * body; one keyword column user gives {properties={user={type=keyword}}}.
     */
    public static Map<String, Object> getMappingProperties(
            ColumnSetMetadata columnSetMetadata)
    {
        Map<String, Object> mappings = new HashMap<>();
        mappings.put(MAPPING_PROPERTIES,
                getProperties(columnSetMetadata.getColumns()));
        return mappings;
    }

    /**
     * Builds one mapping entry per column, keyed by column name. The original type goes under
     * type, then every tag is copied in, so a tag named type replaces it. Columns with children
     * recurse, and the result is nested under properties.
     */
    public static Map<String, Object> getProperties(
            List<ColumnMetadata> columns)
    {
        Map<String, Object> properties = new HashMap<>(columns.size());
        for (ColumnMetadata column : columns) {
            Map<String, Object> property = new HashMap<>();
            Map<String, Serializable> tags = column.getAllTags();

            property.put(MAPPING_TYPE, column.getOriginalType());
            for (Map.Entry<String, Serializable> entry : tags.entrySet()) {
                property.put(entry.getKey(), entry.getValue());
            }
            // Strips the column's own attribute tags so only mapping parameters remain. This runs
            // before children are attached, so properties is never stripped; a keyword column
            // tagged index=false plus a key tag ends as {type=keyword, index=false}.
            property.keySet().removeAll(COLUMN_ATTRIBUTE_TAGS);
            // The entry is stored before children are added, but it is the same map object, so the
            // later put still shows in the result.
            properties.put(column.getName(), property);
            if (column.getChildColumns() != null &&
                    column.getChildColumns().size() > 0) {
                property.put(MAPPING_PROPERTIES,
                        getProperties(column.getChildColumns()));
            }
        }
        return properties;
    }

    /**
     * Lists index names by sending an alias request with no index filter and taking the keys of
     * the returned alias map; each key becomes a TableEntry that carries only a name.
     */
    public static List<TableEntry> indexes(RestHighLevelClient client)
            throws IOException
    {
        GetAliasesRequest request = new GetAliasesRequest();
        GetAliasesResponse getAliasesResponse = client.indices()
                .getAlias(request, RequestOptions.DEFAULT);
        Map map = getAliasesResponse.getAliases();
        Set indices = map.keySet();

        List<TableEntry> list = new ArrayList<>(indices.size());
        for (Object index : indices) {
            TableEntry tableEntry = new TableEntry();
            tableEntry.setName((String) index);
            list.add(tableEntry);
        }
        return list;
    }

    /**
     * Fetches one index definition, picks the mapping keyed by the requested name, and turns its
     * top-level properties into column metadata through buildColumnSetMetadata and the shared
     * conversion utility.
     */
    public static ColumnSetMetadata getColumnSetMetadata(
            RestHighLevelClient client, String index) throws IOException
    {
        GetIndexRequest getIndexRequest = new GetIndexRequest(
                new String[] { index });
        GetIndexResponse getIndexResponse = client.indices()
                .get(getIndexRequest, RequestOptions.DEFAULT);
        Map<String, MappingMetadata> mapping = getIndexResponse.getMappings();
        MappingMetadata mappingMetadata = mapping.get(index);
        Map<String, Object> sourceMap = mappingMetadata.getSourceAsMap();

        Map<String, Object> properties = (Map) sourceMap.get("properties");
        BracketColumnSetMetadata bracketColumnSetMetadata = buildColumnSetMetadata(
                index, properties);
        ColumnSetMetadata columnSetMetadata = (ColumnSetMetadata) BracketColumnSetMetadataUtils
                .toColumnSetMetadata(bracketColumnSetMetadata);
        return columnSetMetadata;
    }

    /**
     * 使用SQL查询索引数据
     */
    public static PlRowSet getData(RestHighLevelClient client, String index,
            String sql) throws IOException
    {
        // The querier talks to the cluster through the low-level client wrapped by the given
        // high-level client.
        EsDataQuerier esDataQuerier = new EsDataQuerier();
        esDataQuerier.bind(client.getLowLevelClient());

        // Splits on the whole word from in any case and uses only the text after the last match.
        // Its first space-separated token is taken as the index list, which getDataType then
        // splits on commas.
        String[] array = sql.split("(?i)\\bfrom\\b");
        String tableNames = array[array.length - 1].trim().split(" ")[0];
        Map<String, DataType> types = getDataType(client, tableNames);

        // Replaces the index token with the fixed name table and passes the real names in
        // indexNameMappings. Example: select a from logs where x=1 has 28 chars and a 15-char tail
        // with logs at offset 1, so pos = 28-15+1 = 14 and the SQL becomes select a from table
        // where x=1.
        String tail = array[array.length - 1];
        int pos = sql.length() - tail.length() + tail.indexOf(tableNames);
        sql = sql.substring(0, pos) + "table"
                + sql.substring(pos + tableNames.length());
        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        indexNameMappings.put("table", tableNames);
        properties.put("indexNameMappings", indexNameMappings);
        RecordSet recordSet = esDataQuerier.query(sql, properties);
        // Row metadata starts empty and is filled only after every record is converted, because
        // that loop can change column types.
        ColumnSetMetadata rowSetMetadata = new GeneralColumnSetMetadata(index);
        List<ColumnDefinition> columns = recordSet.getRecordSetDefinition()
                .getColumns();
        // Raw mapping entries keyed by field name, used below to find each date field's format.
        Map<String, Object> columnMetadata = getColumnMetadata(client, index);
        PlRowSet rowSet = new GeneralPlRowSet(index, rowSetMetadata);
        List<Object[]> records = recordSet.getRecords();
        // Records are converted in place; cell i belongs to the i-th column of the result
        // definition.
        for (Object[] record : records) {
            // 将数组值转换为Object数组，并将该字段类型设为数组类型
            for (int i = 0; i < record.length; i++) {
                String column = columns.get(i).getName();
                // A list value becomes an Object[] and its column is retyped as an array of
                // objects. Because this runs before the date check, such a column no longer
                // matches the timestamp type.
                if (record[i] instanceof OperandContextArrayList) {
                    OperandContextArrayList operandContextArrayList = (OperandContextArrayList) record[i];
                    record[i] = operandContextArrayList.toArray();
                    types.put(column,
                            new ArrayType(DataTypeUtils.OBJECT_TYPE));
                }
                // Inside a map cell, list values one level down are also turned into arrays; only
                // values of existing keys are replaced, so the key set does not change during the
                // loop.
                if (record[i] instanceof Map) {
                    Map<Object, Object> map = (Map) record[i];
                    for (Map.Entry<Object, Object> entry : map.entrySet()) {
                        if (entry.getValue() instanceof
                                OperandContextArrayList) {
                            OperandContextArrayList operandContextArrayList = (OperandContextArrayList) entry
                                    .getValue();
                            map.put(entry.getKey(),
                                    operandContextArrayList.toArray());
                        }
                    }
                    record[i] = map;
                }

                // 将date转化为timestamp类型
                if (types.get(column) == DataTypeUtils.TIMESTAMP_TYPE) {
                    // Matching with == works because toDataType returns the shared TIMESTAMP_TYPE
                    // constant for date fields. The cell is cast to String here.
                    String data = (String) record[i];
                    Map<String, Object> metadata = (Map) columnMetadata
                            .get(column);
                    // The field's mapping format wins over DEFAULT_FORMAT. A pattern that
                    // SimpleDateFormat rejects throws IllegalArgumentException, which is caught
                    // below like a parse failure.
                    String format = DEFAULT_FORMAT;
                    if (metadata != null && metadata.get("format") != null) {
                        format = (String) metadata.get("format");
                    }
                    // Null or empty text is left unchanged. On a parse or pattern failure the
                    // original string stays in the cell, so a date column can hold both Date and
                    // String values.
                    if (StringUtils.isNotEmpty(data)) {
                        try {
                            Date date = new SimpleDateFormat(format).parse(data);
                            record[i] = date;
                        } catch (ParseException | IllegalArgumentException e) {
                            record[i] = data;
                        }
                    }
                }
            }
        }
        // Column types are read from the type map only now, after the loop above may have replaced
        // some with array types.
        for (ColumnDefinition column : columns) {
            GeneralColumnMetadata metadata = new BracketColumnMetadata(
                    column.getName());
            metadata.setType(types.get(column.getValue()));
            rowSetMetadata.addColumn(metadata);
        }
        rowSet.addRows(records);
        return rowSet;
    }

    /**
     * Builds a type map for a comma-separated list of indexes, with one mapping request per index.
     * The four reserved columns get fixed types, top-level fields go through toDataType, and
     * nested fields are added under dotted paths such as user.name. When two indexes share a field
     * name, the later index's type wins.
     */
    public static Map<String, DataType> getDataType(
            RestHighLevelClient client, String tableNames) throws IOException
    {
        Map<String, DataType> types = new HashMap<>();
        String[] tables = StringUtils.split(tableNames, ",");
        for (String index : tables) {
            GetMappingsRequest request = new GetMappingsRequest()
                    .indices(index);
            GetMappingsResponse response = client.indices()
                    .getMapping(request, RequestOptions.DEFAULT);
            MappingMetadata mappingMetadata = response.mappings().get(index);
            Map<String, Object> mapping = mappingMetadata.sourceAsMap();
            Map<String, Object> properties = (Map<String, Object>) mapping
                    .get("properties");
            // These are put again for each index, always with the same values.
            types.put(COLUMN_INDEX, new StringType());
            types.put(COLUMN_TYPE, new StringType());
            types.put(COLUMN_ID, new StringType());
            types.put(COLUMN_SCOUR, new DoubleType());
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String name = entry.getKey();
                Map<String, Object> value = (Map<String, Object>) entry
                        .getValue();
                DataType dataType = toDataType((String) value.get("type"));
                types.put(name, dataType);
                setChildProperties(types, value, name);
            }
        }
        return types;
    }

    /**
     * Recurses through properties maps and prefixes each child with its parent path, so city
     * inside address inside user is stored as user.address.city. A field without a properties key
     * ends the recursion.
     */
    protected static void setChildProperties(Map<String, DataType> types,
            Map<String, Object> parents, String parentName)
    {
        Map<String, Object> properties = (Map<String, Object>) parents
                .get("properties");

        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String name = parentName + "." + entry.getKey();
                Map<String, Object> value = (Map<String, Object>) entry
                        .getValue();
                DataType dataType = toDataType((String) value.get("type"));
                types.put(name, dataType);
                setChildProperties(types, value, name);
            }
        }
    }

    /**
     * Runs a raw search body against the given indexes and builds a row set from the returned
     * hits. Columns are the four reserved names followed by the union of top-level mapping fields,
     * and types come from getDataType. translatorRowData may switch some columns to array types,
     * which is why metadata is built after the rows.
     */
    public static PlRowSet getDataByDsl(RestHighLevelClient client,
            Properties queryProps, String dsl, String... indexes)
            throws IOException
    {
        List<String> columns = getColumns(client, indexes);
        // For indexes a and b with the property size=10, this yields /a,b/_search?pretty&size=10.
        String queryUrl = makeQueryUrl(indexes, queryProps);

        HttpEntity entity = new NStringEntity(dsl,
                ContentType.APPLICATION_JSON);
        // The JSON body is sent with a GET request through the low-level client.
        Request request = new Request("GET", queryUrl);
        request.setEntity(entity);
        Response response = client.getLowLevelClient().performRequest(request);
        String data = EntityUtils.toString(response.getEntity());

        JsonParser jsonParser = new JsonParser();
        // Only hits.hits is read from the response; other parts of the response are not used.
        JsonObject root = (JsonObject) jsonParser.parse(data);
        JsonObject hits = (JsonObject) root.get("hits");
        JsonArray hitArray = hits.getAsJsonArray("hits");

        Map<String, DataType> types = getDataType(client,
                StringUtils.join(indexes, ","));
        Map<String, Object> columnMetadata = getColumnMetadata(client, indexes);

        List<Object[]> rows = translatorRowData(columnMetadata, hitArray,
                columns, types);

        // Index names are joined with no separator here, so indexes a and b name the set ab.
        ColumnSetMetadata rowSetMetadata = new GeneralColumnSetMetadata(
                StringUtils.join(indexes));
        for (String column : columns) {
            GeneralColumnMetadata metadata = new BracketColumnMetadata(column);
            metadata.setType(types.get(column));
            rowSetMetadata.addColumn(metadata);
        }

        PlRowSet rowSet = new GeneralPlRowSet(StringUtils.join(indexes),
                rowSetMetadata);
        rowSet.addRows(rows);
        return rowSet;
    }

    /**
     * Turns each hit into an Object[] laid out like columns. Cells 0 to 3 come from the hit's own
     * _index, _id, _type and _score, and the rest are read from _source by top-level field name.
     * Missing fields give null, arrays give Object[], and other values are converted by mapping
     * type. Array types are written back into the shared types map.
     */
    private static List<Object[]> translatorRowData(
            Map<String, Object> columnMetadata, JsonArray hitArray,
            List<String> columns, Map<String, DataType> types)
    {
        List<Object[]> rows = new LinkedList<>();
        for (JsonElement element : hitArray) {
            Object[] row = new Object[columns.size()];
            JsonObject source = element.getAsJsonObject().get("_source")
                    .getAsJsonObject();
            // These four positions match the order in which getColumns adds the reserved names;
            // changing one order without the other misaligns every row.
            row[0] = element.getAsJsonObject().get("_index").getAsString();
            row[1] = element.getAsJsonObject().get("_id").getAsString();
            row[2] = element.getAsJsonObject().get("_type").getAsString();
            row[3] = element.getAsJsonObject().get("_score").getAsDouble();
            // Starting at 4 means the reserved entries of columnMetadata, which hold plain strings
            // rather than maps, are never cast to Map below.
            for (int i = 4; i < columns.size(); i++) {
                String column = columns.get(i);
                if (source.get(column) == null) {
                    row[i] = null;
                } else if (source.get(column) instanceof JsonArray) {
                    types.put(column, new ArrayType(DataTypeUtils.OBJECT_TYPE));
                    JsonArray jsonArray = source.getAsJsonArray(column);
                    Object[] data = new Object[jsonArray.size()];
                    for (int j = 0; j < jsonArray.size(); j++) {
                        JsonElement jsonElement = jsonArray.get(j);
                        if (jsonElement instanceof JsonPrimitive) {
                            data[j] = jsonArray.get(j).getAsString();
                        } else {
                            data[j] = new Gson().fromJson(
                                    jsonArray.get(j).getAsJsonObject()
                                            .toString(),
                                    Object.class);
                        }
                    }
                    row[i] = data;
                } else {
                    Map<String, Object> metadata = (Map<String, Object>) columnMetadata
                            .get(column);
                    String type = (String) metadata.get("type");
                    // A mapping entry with no type is an object field, so it falls to the map
                    // case.
                    if (StringUtils.isEmpty(type)) {
                        type = "object";
                    }
                    // These cases follow toDataType, except binary, which is read as a string
                    // here.
                    switch (type) {
                    case "keyword":
                    case "text":
                    case "string":
                    case "ip":
                    case "completion":
                    case "attachment":
                    case "percolator":
                    case "binary":
                        row[i] = source.get(column).getAsString();
                        break;
                    case "long":
                        row[i] = source.get(column).getAsLong();
                        break;
                    case "integer":
                    case "short":
                    case "byte":
                    case "token_count":
                        row[i] = source.get(column).getAsInt();
                        break;
                    case "double":
                    case "float":
                    case "half_float":
                    case "scaled_float":
                    case "geo_point":
                        row[i] = source.get(column).getAsDouble();
                        break;
                    case "boolean":
                        row[i] = source.get(column).getAsBoolean();
                        break;
                    case "date":
                        // Uses the mapping's format or DEFAULT_FORMAT. On a parse or pattern
                        // failure the cell stays null, whereas getData keeps the original text.
                        String format = DEFAULT_FORMAT;
                        if (metadata.get("format") != null) {
                            format = (String) metadata.get("format");
                        }
                        Date date = null;
                        try {
                            date = new SimpleDateFormat(format)
                                    .parse(source.get(column).getAsString());
                        } catch (ParseException | IllegalArgumentException e) {

                        }
                        row[i] = date;
                        break;
                    case "object":
                    case "nested":
                    case "geo_shape":
                    case "integer_range":
                    case "float_range":
                    case "long_range":
                    case "double_range":
                    case "date_range":
                    case "ip_range":
                        // Object-like and range fields are parsed into a Map from their JSON text.
                        row[i] = new Gson().fromJson(
                                source.get(column).toString(), Map.class);
                        break;
                    default:
                        // Any other type keeps the value's JSON text.
                        row[i] = source.get(column).toString();
                    }
                }
            }

            rows.add(row);
        }
        return rows;
    }

    /**
     * Fetches the mappings of all indexes in one request and merges their top-level field entries
     * into one map keyed by field name. A field present in several indexes keeps the entry of the
     * last index listed. The reserved columns are added as plain type strings, not as mapping
     * maps.
     */
    public static Map<String, Object> getColumnMetadata(
            RestHighLevelClient client, String... indexes) throws IOException
    {
        Map<String, Object> metadata = new HashMap<>();
        GetMappingsRequest request = new GetMappingsRequest().indices(indexes);
        GetMappingsResponse response = client.indices().getMapping(request,
                RequestOptions.DEFAULT);
        for (String index : indexes) {
            metadata.put(COLUMN_INDEX, "keyword");
            metadata.put(COLUMN_ID, "keyword");
            metadata.put(COLUMN_TYPE, "keyword");
            metadata.put(COLUMN_SCOUR, "double");
            MappingMetadata mappingMetadata = response.mappings().get(index);
            Map<String, Object> mapping = (Map) mappingMetadata.sourceAsMap()
                    .get("properties");
            metadata.putAll(mapping);
        }
        return metadata;
    }

    protected static String makeQueryUrl(String[] indexes, Properties queryProps)
    {
        // Builds the search path from the comma-joined indexes, then _search?pretty, then one
        // &key=value per property.
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("/");
        sbuf.append(StringUtils.join(indexes, ","));
        sbuf.append("/");
        sbuf.append("_search?pretty");
        assembleUrlProperties(sbuf, queryProps);
        return sbuf.toString();
    }

    protected static void assembleUrlProperties(StringBuilder sbuf,
            Properties queryProps)
    {
        // Keys and values are appended as given, without URL encoding, in the iteration order of
        // the Properties object.
        for (Map.Entry<Object, Object> entry : queryProps.entrySet()) {
            sbuf.append("&");
            sbuf.append(entry.getKey());
            sbuf.append("=");
            sbuf.append(entry.getValue());
        }
    }

    /**
     * Returns the four reserved names followed by the top-level fields of each index in turn, with
     * one index request per index.
     */
    protected static List<String> getColumns(RestHighLevelClient client,
            String... indexes) throws IOException
    {
        List<String> columns = new ArrayList<>();
        columns.add(COLUMN_INDEX);
        columns.add(COLUMN_ID);
        columns.add(COLUMN_TYPE);
        columns.add(COLUMN_SCOUR);
        for (String index : indexes) {
            GetIndexRequest getIndexRequest = new GetIndexRequest(
                    new String[] { index });
            GetIndexResponse getIndexResponse = client.indices()
                    .get(getIndexRequest, RequestOptions.DEFAULT);
            Map<String, MappingMetadata> mapping = getIndexResponse
                    .getMappings();
            MappingMetadata mappingMetadata = mapping.get(index);
            Map<String, Object> sourceMap = mappingMetadata.getSourceAsMap();

            Map<String, Object> properties = (Map) sourceMap.get("properties");

            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String column = entry.getKey();
                // A field shared by several indexes keeps the position where it first appeared, so
                // rows line up across indexes.
                if (!columns.contains(column)) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    /**
     * Builds a client over every given address with the http scheme. Basic credentials for any
     * auth scope are installed only when the username is non-empty, and the password is passed
     * through unchanged.
     */
    public static RestHighLevelClient restHighLevelClient(
            List<Map<String, Object>> address, String username,
            String password)
    {
        List<HttpHost> hostLists = new ArrayList<>();
        for (Map<String, Object> hostInfo : address) {
            String host = (String) hostInfo.get(HOST);
            // Unboxing cast: a port stored as a Long or String throws ClassCastException here.
            int port = (int) hostInfo.get(PORT);
            hostLists.add(new HttpHost(host, port, SCHEMA));
        }
        HttpHost[] httpHost = hostLists.toArray(new HttpHost[0]);
        RestClientBuilder builder = RestClient.builder(httpHost);

        // 通过用户名密码访问
        if (StringUtils.isNotEmpty(username)) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            builder.setHttpClientConfigCallback(
                    httpClientBuilder -> httpClientBuilder
                            .setDefaultCredentialsProvider(credentialsProvider));
        }
        // Connect, socket and connection-request timeouts are each 300000 ms, that is five
        // minutes.
        builder.setRequestConfigCallback(requestConfigBuilder -> {
            requestConfigBuilder.setConnectTimeout(300000);
            requestConfigBuilder.setSocketTimeout(300000);
            requestConfigBuilder.setConnectionRequestTimeout(300000);
            return requestConfigBuilder;
        });
        return new RestHighLevelClient(builder);
    }

    /**
     * Creates one column per top-level mapping field, with the mapping type as the original type
     * and toDataType giving the data type. A field with no type is treated as object and its
     * properties become child columns; a field that names its type, such as nested, gets no
     * children here. Null or empty properties give an empty column set.
     */
    public static BracketColumnSetMetadata buildColumnSetMetadata(
            String index, Map<String, Object> properties)
    {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                index);
        if (properties != null && properties.size() > 0) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String name = entry.getKey();
                Map<String, Object> map = (Map<String, Object>) entry
                        .getValue();
                String type = (String) map.get(MAPPING_TYPE);

                BracketColumnMetadata columnMetadata = new BracketColumnMetadata();
                columnMetadata.setName(name);

                if (StringUtils.isEmpty(type)) {
                    type = "object";
                    Map<String, Object> childProperties = (Map<String, Object>) map
                            .get(MAPPING_PROPERTIES);
                    columnMetadata
                            .setChildColumns(buildChildColumns(childProperties));
                }
                columnMetadata.setOriginalType(type);
                columnMetadata.setType(toDataType(type));

                columnSetMetadata.addColumn(columnMetadata);
            }
        }
        return columnSetMetadata;
    }

    /**
     * Applies the same rules as buildColumnSetMetadata one level down and recurses for each field
     * that has no type.
     */
    protected static List<BracketColumnMetadata> buildChildColumns(
            Map<String, Object> properties)
    {
        List<BracketColumnMetadata> columns = new ArrayList<>(
                properties.size());
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String name = entry.getKey();
            Map<String, Object> map = (Map<String, Object>) entry.getValue();
            String type = (String) map.get(MAPPING_TYPE);

            BracketColumnMetadata columnMetadata = new BracketColumnMetadata();
            columnMetadata.setName(name);

            if (StringUtils.isEmpty(type)) {
                type = "object";
                Map<String, Object> childProperties = (Map<String, Object>) map
                        .get(MAPPING_PROPERTIES);
                columnMetadata.setChildColumns(buildChildColumns(childProperties));
            }
            columnMetadata.setOriginalType(type);
            columnMetadata.setType(toDataType(type));

            columns.add(columnMetadata);
        }
        return columns;
    }

    /**
     * Maps an Elasticsearch field type to a DataType. Text-like types give string; numeric types
     * give long, integer or double; date gives timestamp; object-like and range types give a map
     * of string keys to object values; binary gives binary. Null, empty and unknown names give the
     * object type.
     */
    public static DataType toDataType(String esType)
    {
        if (StringUtils.isEmpty(esType)) {
            return DataTypeUtils.OBJECT_TYPE;
        }

        switch (esType) {
        case "keyword":
        case "text":
        case "string":
        case "ip":
        case "completion":
        case "attachment":
        case "percolator":
            return DataTypeUtils.STRING_TYPE;
        case "long":
            return DataTypeUtils.LONG_TYPE;
        case "integer":
        case "short":
        case "byte":
        case "token_count":
            return DataTypeUtils.INTEGER_TYPE;
        case "double":
        case "float":
        case "half_float":
        case "scaled_float":
        case "geo_point":
            return DataTypeUtils.DOUBLE_TYPE;
        case "boolean":
            return DataTypeUtils.BOOLEAN_TYPE;
        case "date":
            return DataTypeUtils.TIMESTAMP_TYPE;
        case "object":
        case "nested":
        case "geo_shape":
        case "integer_range":
        case "float_range":
        case "long_range":
        case "double_range":
        case "date_range":
        case "ip_range":
            // A new MapType is created on each call, so unlike the shared constants it cannot be
            // matched with ==.
            return new MapType(
                    new DataType[] { DataTypeUtils.STRING_TYPE,
                            DataTypeUtils.OBJECT_TYPE });
        case "binary":
            return DataTypeUtils.BINARY_TYPE;
        default:
            return DataTypeUtils.OBJECT_TYPE;
        }
    }

}
