/*
 * Indexes one document with a five-element vector and a price into the "test_knn" index of a
 * single Elasticsearch node through the high-level REST client, then closes the client. The map is
 * turned into JSON bytes by fastjson2 and handed to the request as its source.
 */
package org.gardavan.brackets.elasticsearch7;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;

public class EsTest {
    public static void main(String[] args) throws IOException {
        HttpHost[] httpHosts = new HttpHost[1];
        httpHosts[0] = new HttpHost("es-node.example", 9200);

        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);

        RestHighLevelClient client = new RestHighLevelClient(restClientBuilder);

        IndexRequest indexRequest = new IndexRequest("test_knn");
        // The IMMEDIATE refresh policy makes the document searchable as soon as the index call
        // returns.
        indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        Map<String, Object> document = new HashMap<String, Object>();
        document.put("product-vector", new Double[]{0.5, 111.3, -13.0, 14.8, -156.0});
        document.put("price", 1099);
        // The Double array is written as a JSON array under "product-vector", and 1099 as a number
        // under "price".
        byte[] json = JSON.toJSONBytes(document);
        indexRequest.source(json, XContentType.JSON);
        try {
            client.index(indexRequest, RequestOptions.DEFAULT);
        } catch (NullPointerException e) {
            // a NullPointerException from the index call is ignored
        }
        // Closing releases the HTTP connections held by the underlying low-level client.
        client.close();
    }

}
