/*
 * Container whose children are the cluster's indices. They are listed fresh on every getChildren
 * call through a get-aliases request on the shared client, so nothing is cached. Each index name
 * becomes an ElasticSearchDataObject whose URL is this object's URL, a slash and the index name.
 */
package org.gardavan.brackets.elasticsearch;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.TablesDataObject;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchTablesDataObject extends TablesDataObject {

    private RestHighLevelClient client;

    public ElasticSearchTablesDataObject(String url,
                                         RestHighLevelClient client) {
        super(url, "", null, new String[] { "TABLE" });
        this.client = client;
    }

    @Override
    public List<DataObject> getChildren() throws IOException {

        GetAliasesRequest request = new GetAliasesRequest();
        GetAliasesResponse response = client.indices().getAlias(request, RequestOptions.DEFAULT);
        // Only the map's keys, the index names, are used. The alias sets are ignored.
        Map map = response.getAliases();
        Set indices = map.keySet();
        List<DataObject> result = new LinkedList<>();
        for (Object index: indices) {
            String url = String.format("%s/%s", this.url, index);
            ElasticSearchDataObject elasticSearchDataObject = new ElasticSearchDataObject(url, client);
            result.add(elasticSearchDataObject);
        }
        return result;
    }

    @Override
    public String[] getTableType() {
        return this.tableType;
    }
}
