/*
 * Exposes an Elasticsearch cluster through the table-management contract, treating each index as a
 * table. Creating, listing and dropping tables become index create, alias lookup and index delete
 * calls on the inherited high-level client, with IOExceptions wrapped in BracketException. SQL
 * queries go to an EsDataQuerier bound to that client's low-level client. The index name after
 * FROM is swapped for the placeholder table and passed back through an indexNameMappings property,
 * and the returned RecordSet is converted to a PlRowSet.
 */
package org.gardavan.brackets.elasticsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.es.EsDataQuerier;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.settings.Settings;

public class ManageableElasticSearchSource extends ElasticSearchSource implements ManageableDbSource {

    public ManageableElasticSearchSource(DataSourceConnectionSettings connectionSettings,
                                         DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Catalog and schema are ignored; the index is named after the metadata name, and its settings
     * and field mappings are both derived from that same metadata.
     */
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
            throws BracketException {
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(tableMetadata.getName());
        Map<String, String> settings = ElasticSearchUtils.getSettings(tableMetadata);
        Settings.Builder settingBuilder = Settings.builder();
        // A null settings map leaves the builder empty, so the index gets the cluster's default
        // settings.
        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                settingBuilder.put(entry.getKey(), entry.getValue());
            }
        }
        createIndexRequest.settings(settingBuilder);
        createIndexRequest.mapping(ElasticSearchUtils.getMappingProperties(BracketColumnSetMetadataUtils.toColumnSetMetadata(tableMetadata)));
        try {
            restHighLevelClient.indices().create(createIndexRequest,RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    public List<Map<String, Object>> getTables(String catalog, String schema) throws BracketException {

        try {
            List<Map<String, Object>> result = new ArrayList<>();
            GetAliasesRequest request = new GetAliasesRequest();
            // A request with no index or alias names asks for aliases across indices; the response
            // map is keyed by index name.
            GetAliasesResponse getAliasesResponse= restHighLevelClient.indices().getAlias(request,RequestOptions.DEFAULT);
            Map map = getAliasesResponse.getAliases();
            Set indices = map.keySet();
            // Each key becomes one row holding only TABLE_NAME, so nothing about the aliases
            // themselves is returned.
            for(Object index:indices){
                Map<String,Object> resultMap = new HashMap<>();
                resultMap.put("TABLE_NAME",index);
                result.add(resultMap);
            }
            return result;
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Catalog and schema are ignored; tableName is the index to delete, and a failed call surfaces
     * as BracketException.
     */
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(tableName);
        try {
            restHighLevelClient.indices().delete(deleteIndexRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    public PlRowSet queryBySql(String sql) throws IOException{

        // The index name after FROM is replaced by the alias "table" and mapped back for the querier
        String[] array = sql.split("(?i)\\bfrom\\b");
        // The table name is the first space-delimited token after the last case-insensitive
        // whole-word from; e.g. "select a from logs where b=1" yields "logs".
        String tableNames = array[array.length - 1].trim().split(" ")[0];
        // Only the first from followed by that exact, quoted name and then whitespace or the end
        // of the string is rewritten, giving "select a from table where b=1".
        sql = sql.replaceFirst("(?i)(\\bfrom\\s+)" + Pattern.quote(tableNames)
                + "(?!\\S)", "$1table");

        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        // The querier sees only the name table; this mapping tells it which real index to search.
        indexNameMappings.put("table", tableNames);

        properties.put("indexNameMappings", indexNameMappings);

        EsDataQuerier esDataQuerier = new EsDataQuerier();
        // A new querier is built and bound on every call, so no querier state carries between
        // queries.
        esDataQuerier.bind(restHighLevelClient.getLowLevelClient());
        RecordSet recordSet = esDataQuerier.query(sql, properties);
        PlRowSet plRowSet = RowSetUtils.trans2PlRowSet(recordSet);

        return plRowSet;
    }

    public PlRowSet queryBySql(String sql, int limit) throws IOException {
        // The limit is appended before the table name is extracted, so "select * from logs" with
        // 10 becomes "select * from logs limit 10" and still yields "logs"; the remaining steps
        // repeat the single-argument overload.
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
        PlRowSet plRowSet = RowSetUtils.trans2PlRowSet(recordSet);

        return plRowSet;
    }
}
