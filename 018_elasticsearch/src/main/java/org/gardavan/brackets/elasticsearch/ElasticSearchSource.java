/*
 * Elasticsearch data source. The constructor reads the connection settings from the
 * configuration's connectionSettings group. open creates the client and a single Tables child, and
 * close releases both. availableTest, getDataObjectDescriptor and the Tables child all use the
 * client created by open, so open must run first.
 */
package org.gardavan.brackets.elasticsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.util.io.PathUtils;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.MappingMetadata;

public class ElasticSearchSource extends AbstractDataSource {

    private static final String INDEX_TYPE = "index";

    /**
     * Settings are read once in the constructor. Changes to the configuration afterwards are not
     * seen.
     */
    protected BracketDBConnectionSettings dbConnectionSettings;

    protected RestHighLevelClient restHighLevelClient;

    /**
     * Children exposed by getChildren. open fills this list and close clears it.
     */
    protected List<ElasticSearchTablesDataObject> elasticSearchDataObjects = new ArrayList<>();

    public ElasticSearchSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        dbConnectionSettings = DBConfigurationUtils.readConnectionSettings(
                type,
                (GroupParameter) (Object) configuration.getParameter("connectionSettings"),
                getAuthSettingsService());
    }

    @Override
    public void open() throws IOException {
        // Creates the client only once. A second open without close keeps the existing client and
        // adds no duplicate Tables child.
        if (restHighLevelClient == null) {
            List<Map<String, Object>> address = new LinkedList<>();
            if (StringUtils.isNotEmpty(dbConnectionSettings.getUrl())) {
                // Each url entry must be "host:port" without a scheme. For example,
                // "es1:9200,es2:9201" gives two host/port maps. An entry without a colon throws
                // ArrayIndexOutOfBoundsException, and a non-numeric port throws
                // NumberFormatException.
                String[] addressArray = StringUtils.split(dbConnectionSettings.getUrl(), ",");
                for (String addr : addressArray) {
                    String host = addr.split(":")[0];
                    String port = addr.split(":")[1];
                    Map<String, Object> connectionInfo = new HashMap<>();
                    connectionInfo.put("host", host);
                    connectionInfo.put("port", Integer.valueOf(port));
                    address.add(connectionInfo);
                }
            } else {
                Map<String, Object> connectionInfo = new HashMap<>();
                connectionInfo.put("host", dbConnectionSettings.getAddress());
                connectionInfo.put("port", dbConnectionSettings.getPort());
                address.add(connectionInfo);
            }
            restHighLevelClient = ElasticSearchUtils.restHighLevelClient(
                    address,
                    dbConnectionSettings.getAccountName(),
                    dbConnectionSettings.getPassword());
            buildEsTablesObjects();
        }
    }

    @Override
    public void close() throws IOException {
        // Setting the client to null lets a later open build a fresh client and Tables child.
        if (restHighLevelClient != null) {
            restHighLevelClient.close();
            restHighLevelClient = null;
        }
        elasticSearchDataObjects.clear();
    }

    @Override
    public List<DataObject> getChildren() throws IOException {
        // Returns the internal list itself, not a copy.
        return (List) elasticSearchDataObjects;
    }

    protected void buildEsTablesObjects() throws IOException {
        ElasticSearchTablesDataObject tdo = new ElasticSearchTablesDataObject(
                String.format("%s/Tables", getUrl()), restHighLevelClient);
        elasticSearchDataObjects.add(tdo);
    }

    @Override
    public void availableTest() throws IOException {
        // An alias listing with no filter serves as a reachability probe. Any failure surfaces as
        // the request's exception.
        GetAliasesRequest request = new GetAliasesRequest();
        restHighLevelClient.indices().getAlias(request, RequestOptions.DEFAULT);
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) throws IOException {
        DataObjectDescriptor dataObjectDescriptor = new DataObjectDescriptor(url);
        // The last path segment of the URL is taken as the index name, so "…/Tables/logs"
        // describes index "logs".
        String index = PathUtils.getFileName(url);

        GetIndexRequest getIndexRequest = new GetIndexRequest(new String[] { index });
        GetIndexResponse getIndexResponse = restHighLevelClient.indices().get(getIndexRequest,
                RequestOptions.DEFAULT);
        Map<String, MappingMetadata> mapping = getIndexResponse.getMappings();

        MappingMetadata mappingMetadata = mapping.get(index);
        Map<String, Object> sourceMap = mappingMetadata.getSourceAsMap();

        Map<String, Object> properties = (Map<String, Object>) sourceMap.get("properties");
        BracketColumnSetMetadata columnSetMetadata = ElasticSearchUtils.buildColumnSetMetadata(
                index, properties);
        dataObjectDescriptor.setColumnSetMetadata(columnSetMetadata);
        return dataObjectDescriptor;
    }
}
