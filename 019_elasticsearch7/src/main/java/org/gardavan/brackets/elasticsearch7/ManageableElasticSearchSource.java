/*
 * Exposes an Elasticsearch 7 cluster as a table source in which each table is an index. The table
 * operations (create, list, describe, add columns, drop) become index admin requests sent through
 * the inherited restHighLevelClient, with client failures wrapped in BracketException. queryBySql
 * rewrites the SQL so that the index after FROM becomes the alias "table", then passes the SQL
 * with an index-name mapping to an EsDataQuerier bound to the client's low-level client. The
 * resulting record set is converted to a PlRowSet.
 */
package org.gardavan.brackets.elasticsearch7;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.elasticsearch.ElasticSearchSource;
import org.gardavan.brackets.elasticsearch.ElasticSearchUtils;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.es.EsDataQuerier;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.settings.Settings;

/**
 * None of the methods here read the catalog or schema arguments; the index name alone identifies a
 * table.
 */
public class ManageableElasticSearchSource extends ElasticSearchSource
        implements ManageableDbSource {
    public ManageableElasticSearchSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void createTable(String catalog, String schema,
            BracketColumnSetMetadata tableMetadata) throws BracketException {
        // The index takes its name directly from the table metadata name.
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(
                tableMetadata.getName());
        Map<String, String> settings = ElasticSearchUtils
                .getSettings(tableMetadata);
        Settings.Builder settingBuilder = Settings.builder();
        // When there are no settings, the builder stays empty and the index is created with the
        // cluster's default settings.
        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                settingBuilder.put(entry.getKey(), entry.getValue());
            }
        }
        createIndexRequest.settings(settingBuilder);
        // The mapping comes from the same conversion of column metadata that addColumns uses, so a
        // column produces the same field definition in both methods.
        createIndexRequest.mapping(ElasticSearchUtils
                .getMappingProperties(BracketColumnSetMetadataUtils
                        .toColumnSetMetadata(tableMetadata)));
        try {
            restHighLevelClient.indices().create(createIndexRequest,
                    RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new BracketException(e);
        }

    }

    @Override
    public List<Map<String, Object>> getTables(String catalog, String schema)
            throws BracketException {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            // A request that names no aliases queries every index, and the keys of the response
            // map are index names.
            GetAliasesRequest request = new  GetAliasesRequest();
            GetAliasesResponse getAliasesResponse = restHighLevelClient.indices()
                    .getAlias(request, RequestOptions.DEFAULT);
            Map map = getAliasesResponse.getAliases();
            Set indices = map.keySet();
            for (Object index: indices) {
                Map<String, Object> resultMap = new HashMap<>();
                // Each row holds only a TABLE_NAME entry.
                resultMap.put("TABLE_NAME", index);
                result.add(resultMap);
            }
            return result;
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName)
            throws BracketException {
        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(
                tableName);
        try {
            restHighLevelClient.indices().delete(deleteIndexRequest,
                    RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /* The index name after FROM is replaced by the alias "table",
     * which the querier resolves through indexNameMappings.
     * */
    @Override
    public PlRowSet queryBySql(String sql) throws IOException {
        // The SQL is split on the word "from" without regard to case, and the last piece is used,
        // so when FROM appears more than once the name comes from the final one. For example,
        // "select a from logs where x=1" leaves " logs where x=1".
        String[] array = sql.split("(?i)\\bfrom\\b");
        // After trimming, the piece is cut at the first space, so " logs where x=1" yields "logs".
        String tableNames = array[array.length - 1].trim().split(" ")[0];
        // The quoted name plus the (?!\S) lookahead match only the whole token, so "logs" in "from
        // logs2" is left alone. The example becomes "select a from table where x=1".
        sql = sql.replaceFirst("(?i)(\\bfrom\\s+)" + Pattern.quote(tableNames)
                + "(?!\\S)", "$1table");
        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        // The querier maps the alias "table" back to the real index name, here "logs".
        indexNameMappings.put("table", tableNames);
        properties.put("indexNameMappings", indexNameMappings);

        // Each call creates and binds a new querier, so no querier state carries over between
        // queries.
        EsDataQuerier esDataQuerier = new EsDataQuerier();
        esDataQuerier.bind(restHighLevelClient.getLowLevelClient());
        RecordSet recordSet = esDataQuerier.query(sql, properties);
        return RowSetUtils.trans2PlRowSet(recordSet);
    }

    public PlRowSet queryBySql(String sql, int limit) throws IOException {
        // The limit is appended before the name is extracted. The name is read only up to the
        // first space after the last FROM, so "select * from logs" plus limit 10 still yields
        // "logs".
        sql = sql + " limit " + limit;
        String[] array = sql.split("(?i)\\bfrom\\b");
        String tableNames = array[array.length - 1].trim().split(" ")[0];
        sql = sql.replaceFirst("(?i)(\\bfrom\\s+)" + Pattern.quote(tableNames)
                + "(?!\\S)", "$1table");
        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        indexNameMappings.put("table", tableNames);
        properties.put("indexNameMappings", indexNameMappings);

        EsDataQuerier esDataQuerier = new EsDataQuerier();
        esDataQuerier.bind(restHighLevelClient.getLowLevelClient());
        RecordSet recordSet = esDataQuerier.query(sql, properties);
        return RowSetUtils.trans2PlRowSet(recordSet);
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema,
            String tableName) throws BracketException {
        try {
            GetIndexRequest getIndexRequest = new GetIndexRequest(
                    new String[] { tableName });
            GetIndexResponse getIndexResponse = restHighLevelClient.indices()
                    .get(getIndexRequest, RequestOptions.DEFAULT);
            Map<String, MappingMetadata> mapping = getIndexResponse
                    .getMappings();
            // The response maps are keyed by concrete index name, so the lookup uses the requested
            // name exactly as given.
            MappingMetadata mappingMetadata = mapping.get(tableName);
            Map<String, Object> sourceMap = mappingMetadata.getSourceAsMap();
            // The "properties" entry of the mapping source holds the field definitions that become
            // columns.
            Map<String, Object> properties = (Map<String, Object>) sourceMap
                    .get("properties");
            BracketColumnSetMetadata bracketColumnSetMetadata = ElasticSearchUtils
                    .buildColumnSetMetadata(tableName, properties);
            return bracketColumnSetMetadata;
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Copies name, original type and type, then converts child columns recursively, depth first.
     * The child list is set only when the source has children.
     */
    private BracketColumnMetadata trans2BracketColumnMetadata(
            ColumnMetadata columnMetadata) {
        BracketColumnMetadata column = new BracketColumnMetadata();
        column.setName(columnMetadata.getName());
        column.setOriginalType(columnMetadata.getOriginalType());
        column.setType(columnMetadata.getType());
        if (!columnMetadata.getChildColumns().isEmpty()) {
            List<ColumnMetadata> children = new ArrayList<>();
            for (ColumnMetadata child : columnMetadata.getChildColumns()) {
                children.add(trans2BracketColumnMetadata(child));
            }
            column.setChildColumns(children);
        }
        return column;
    }

    @Override
    public void addColumns(String catalog, String schema,
            BracketColumnSetMetadata columnSetMetadata)
            throws BracketException {
        try {
            String index = columnSetMetadata.getName();
            // Field definitions are built the same way as in createTable. Elasticsearch merges
            // them into the existing mapping of the named index.
            PutMappingRequest request = new PutMappingRequest(
                    new String[] { index })
                            .source(ElasticSearchUtils.getMappingProperties(
                                    BracketColumnSetMetadataUtils
                                            .toColumnSetMetadata(
                                                    columnSetMetadata)));

            restHighLevelClient.indices().putMapping(request,
                    RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }
}
