/*
 * Represents one Elasticsearch index as a structured table backed by a shared RestHighLevelClient.
 * It counts documents with a size-zero search and reads column metadata from the index mapping.
 * SQL is answered through an EsDataQuerier bound to the low-level client, which maps the fixed
 * table name "table" to this object's name. The paged getData builds such SQL from equality
 * filters and a limit. Both SQL variants turn each returned record into a row, with JSON values
 * stored as JSON strings.
 */
package org.gardavan.brackets.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.es.EsDataQuerier;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ElasticSearchDataObject extends AbstractDataObject implements
        StructedSolidDataObject {

    protected String tableType;
    /**
     * Client shared with the owning source and sibling objects. It is used, not closed, here.
     */
    protected RestHighLevelClient restHighLevelClient;

    /**
     * Placeholder table name used in generated SQL. Each query maps it to this object's name
     * through indexNameMappings.
     */
    public static final String TEMP_TABLE_NAME = "table";

    public ElasticSearchDataObject(String url,
            RestHighLevelClient restHighLevelClient) {
        super(DataObjectType.STRUCTED, url);
        this.restHighLevelClient = restHighLevelClient;
        addTag("entityType", "TABLE");
    }

    @Override
    public long getDataSize() throws IOException {
        // Size 0 returns no documents, only the hit count. trackTotalHits(true) makes that count
        // exact instead of capped.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        searchSourceBuilder.trackTotalHits(true);
        SearchRequest searchRequest = new SearchRequest(
                new String[] { this.name });
        searchRequest.source(searchSourceBuilder);
        searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        // Ignores an unavailable index and allows no matching index. Wildcards expand to open
        // indices only, not closed ones.
        searchRequest.indicesOptions(
                IndicesOptions.fromOptions(true, true, true, false));
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest,
                RequestOptions.DEFAULT);
        return searchResponse.getHits().getTotalHits().value;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters,
            DataPage page) throws IOException {
        // Produces, for example, "select a.* from table a  where city=Paris and age=3  limit
        // 40,20". Keys follow the map's iteration order, and values are appended in their string
        // form without quoting.
        String sql = "select a.* from %s a %s %s";
        String where = " where ";
        if (requestParameters != null && requestParameters.size() > 0) {
            List<String> keys = new LinkedList<>();
            for (Map.Entry<String, Object> entry : requestParameters
                    .entrySet()) {
                keys.add(entry.getKey());
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Object value = requestParameters.get(key);
                where = where + key + "=" + value;
                if (i != keys.size() - 1) {
                    where += " and ";
                }
            }
        } else {
            where = "";
        }
        // Page numbers are 1-based. Page 3 with size 20 gives offset (3-1)*20 = 40, so the clause
        // is " limit 40,20".
        String limit = String.format(" limit %s,%s",
                (page.getPageNo() - 1) * page.getPageSize(),
                page.getPageSize());
        return getData(String.format(sql, TEMP_TABLE_NAME, where, limit));
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(final String schema)
            throws IOException {
        ColumnSetMetadata columnSetMetadata = null;
        if (StringUtils.isNotEmpty(this.name)) {
            GetIndexRequest getIndexRequest = new GetIndexRequest(new String[] { this.name });
            GetIndexResponse getIndexResponse = restHighLevelClient.indices().get(getIndexRequest,
                    RequestOptions.DEFAULT);
            Map<String, MappingMetadata> mapping = getIndexResponse.getMappings();

            // The mappings map is keyed by index name. The "properties" entry of the mapping
            // source holds the field definitions that become columns.
            MappingMetadata mappingMetadata = mapping.get(this.name);
            Map<String, Object> sourceMap = mappingMetadata.getSourceAsMap();

            Map<String, Object> properties = (Map<String, Object>) sourceMap.get("properties");
            BracketColumnSetMetadata bracketColumnSetMetadata = ElasticSearchUtils.buildColumnSetMetadata(
                    this.name, properties);
            columnSetMetadata = BracketColumnSetMetadataUtils
                    .toColumnSetMetadata(bracketColumnSetMetadata);
        }
        return columnSetMetadata;
    }

    @Override
    public boolean isSupportSqlRequest() {
        return true;
    }

    @Override
    public PlRowSet getData(String sql) throws IOException {
        // A new querier is created and bound to the low-level client on every call. The SQL must
        // refer to the table as "table", because only that name is mapped to this index.
        EsDataQuerier esDataQuerier = new EsDataQuerier();
        esDataQuerier.bind(restHighLevelClient.getLowLevelClient());

        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        indexNameMappings.put("table", name);

        properties.put("indexNameMappings", indexNameMappings);
        RecordSet recordSet = esDataQuerier.query(sql, properties);
        ColumnSetMetadata rowSetMetadata = new GeneralColumnSetMetadata(name);
        List<ColumnDefinition> columns = recordSet.getRecordSetDefinition()
                .getColumns();
        for (ColumnDefinition column : columns) {
            // This local name shadows the field only inside the loop. The row set created below is
            // named after the index.
            String name = column.getName();
            rowSetMetadata.addColumn(new GeneralColumnMetadata(name));
        }
        PlRowSet rowSet = new GeneralPlRowSet(name, rowSetMetadata);
        List<Object[]> records = recordSet.getRecords();
        // JsonElement cells are serialized to JSON text. Any other cell is cast to Serializable,
        // so a non-serializable value throws ClassCastException.
        for (Object[] record : records) {
            Serializable[] data = new Serializable[record.length];
            Gson gson = new GsonBuilder().create();
            for (int i = 0; i < record.length; i++) {
                if (record[i] instanceof JsonElement) {
                    data[i] = gson.toJson(record[i]);
                } else {
                    data[i] = (Serializable) record[i];
                }
            }
            rowSet.addRow(data);
        }
        return rowSet;
    }

    @Override
    public PlRowSet getData(String sql, int limit) throws IOException {
        EsDataQuerier esDataQuerier = new EsDataQuerier();
        esDataQuerier.bind(restHighLevelClient.getLowLevelClient());

        Properties properties = new Properties();
        Properties indexNameMappings = new Properties();
        indexNameMappings.put("table", name);

        properties.put("indexNameMappings", indexNameMappings);
        RecordSet recordSet = esDataQuerier.query(sql + " limit " + limit, properties);
        ColumnSetMetadata rowSetMetadata = new GeneralColumnSetMetadata(name);
        List<ColumnDefinition> columns = recordSet.getRecordSetDefinition()
                .getColumns();
        for (ColumnDefinition column : columns) {
            String name = column.getName();
            rowSetMetadata.addColumn(new GeneralColumnMetadata(name));
        }
        PlRowSet rowSet = new GeneralPlRowSet(name, rowSetMetadata);
        List<Object[]> records = recordSet.getRecords();
        for (Object[] record : records) {
            Serializable[] data = new Serializable[record.length];
            Gson gson = new GsonBuilder().create();
            for (int i = 0; i < record.length; i++) {
                if (record[i] instanceof JsonElement) {
                    data[i] = gson.toJson(record[i]);
                } else {
                    data[i] = (Serializable) record[i];
                }
            }
            rowSet.addRow(data);
        }
        return rowSet;
    }

}
