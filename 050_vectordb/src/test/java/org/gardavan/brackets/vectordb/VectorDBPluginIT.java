/*
 * Starts the VectorDB server from VectorDBServer on a free port and creates database shop with
 * collection books through the SDK client. It then installs the plugin and registers one database
 * source, vdb1, for that server. Each test calls the plugin over HTTP and checks the effect in the
 * JSON answer or directly through client, which talks to the same server. All tests share the
 * source id and the server state, so the tests that create a database or collection drop it again
 * and assert that only shop and books remain.
 */
package org.gardavan.brackets.vectordb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.param.collection.CreateCollectionParam;
import com.tencent.tcvectordb.model.param.collection.FieldType;
import com.tencent.tcvectordb.model.param.collection.FilterIndex;
import com.tencent.tcvectordb.model.param.collection.HNSWParams;
import com.tencent.tcvectordb.model.param.collection.IndexType;
import com.tencent.tcvectordb.model.param.collection.MetricType;
import com.tencent.tcvectordb.model.param.collection.VectorIndex;
import com.tencent.tcvectordb.model.param.database.ConnectParam;
import com.tencent.tcvectordb.model.param.enums.ReadConsistencyEnum;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gardavan.brackets.it.BracketsRunner;
import org.gardavan.brackets.vectordbserver.VectorDBServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 050 plugin zip installed into the packaged program, its database jobs driven over HTTP against the VectorDB stand-in. */
class VectorDBPluginIT {
    /**
     * The object URL of books, form-encoded once so it can go straight into a url= query
     * parameter.
     */
    static final String BOOKS = URLEncoder.encode("vectordb://vdb1/shop/Tables/books", StandardCharsets.UTF_8);
    static HttpServer server;
    static VectorDBClient client;
    static BracketsRunner app;
    static String id;

    @BeforeAll
    static void install() throws Exception {
        // Port 0 picks a free port, and the URL below is built from the address the server
        // actually bound.
        server = VectorDBServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The client reaches the server directly with the same root/key that the source uses. It
        // seeds data and checks what the plugin did.
        client = new VectorDBClient(ConnectParam.newBuilder().withUrl(url).withUsername("root").withKey("key").build(),
                ReadConsistencyEnum.EVENTUAL_CONSISTENCY);
        // books has three fields in this order: a string primary key id, a 4-dimension HNSW cosine
        // vector and a filterable title. The describe test expects this order, the dimension 4 and
        // id as the key.
        client.createDatabase("shop").createCollection(CreateCollectionParam.newBuilder().withName("books")
                .addField(new FilterIndex("id", FieldType.String, IndexType.PRIMARY_KEY))
                .addField(new VectorIndex("vector", 4, IndexType.HNSW, MetricType.COSINE, new HNSWParams(16, 200)))
                .addField(new FilterIndex("title", FieldType.String, IndexType.FILTER)).build());
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
        // Registered once here, so every test uses the same id. The url, account and password
        // match the client above.
        id = app.call("POST", "/dbSource", Map.of("name", "vdb1", "sourceType", "vectordb", "sourceCategory", "DATABASE",
                "group", Map.of("id", "003001"), "xmlConfiguration", "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
                        + "<group name=\"connectionSettings\"><parameter name=\"url\" value=\"" + url + "\"/>"
                        + "<parameter name=\"accountName\" value=\"root\"/><parameter name=\"password\" value=\"key\"/>"
                        + "</group></group></parameters>")).get("id").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        // stop(0) closes the HTTP server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Names of the collections in shop as the server reports them, read through client rather than
     * through the plugin.
     */
    static List<String> collections() {
        return client.database("shop").listCollections().stream().map(c -> c.getCollection()).collect(Collectors.toList());
    }

    @Test
    void theSourceIsListedAndItsConnectionTested() throws Exception {
        // findValuesAsText gathers every name field anywhere in the answer, so vdb1 is found
        // however the list nests its entries.
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("vdb1"));
        // Only the call is made; its answer is not checked.
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    void theObjectTreeHoldsTheCollections() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list", null);
        assertTrue(tree.findValuesAsText("url").contains("vectordb://vdb1/shop/Tables/books"), tree.toString());
    }

    @Test
    void aCollectionIsDescribedWithItsKey() throws Exception {
        JsonNode table = app.call("GET", "/" + id + "/describe?url=" + BOOKS, null);
        JsonNode columns = table.get("columnSetMetadata").get("columns");
        assertEquals(List.of("id", "vector", "title"), columns.findValuesAsText("name"), table.toString());
        // The vector column comes second, and its precision carries the dimension 4 set in
        // install.
        assertEquals(4, columns.get(1).get("precision").asInt());
        assertEquals("id", table.get("primaryKey").get("columnNames").get(0).asText());
    }

    @Test
    void databasesAreCreatedAndDropped() throws Exception {
        String url = URLEncoder.encode("vectordb://vdb1/news", StandardCharsets.UTF_8);
        // Creates database news through the plugin with an empty JSON body; client then checks it
        // on the server.
        app.call("POST", "/" + id + "/schema?url=" + url, Map.of());
        assertTrue(client.listDatabase().contains("news"));
        assertTrue(app.call("GET", "/" + id + "/tableDefinition/list", null).findValuesAsText("url").contains("vectordb://vdb1/news"));
        app.call("DELETE", "/" + id + "/schema?url=" + url, null);
        // Exactly shop must remain, so this also fails if any test leaves another database behind.
        assertEquals(List.of("shop"), client.listDatabase());
        assertFalse(app.call("GET", "/" + id + "/tableDefinition/list", null).findValuesAsText("url").contains("vectordb://vdb1/news"));
    }

    @Test
    void collectionsAreCreatedAndDropped() throws Exception {
        // Two index settings go through the same create and drop: HNSW with metric IP and M 8 and
        // efConstruction 100 as params, and FLAT with L2 and no params.
        for (Map<String, Object> index : List.of(Map.<String, Object>of("indexType", "HNSW", "metricType", "IP",
                "params", Map.of("paramsType", "HNSWParams", "M", 8, "efConstruction", 100)),
                Map.<String, Object>of("indexType", "FLAT", "metricType", "L2"))) {
            // The collection is named after the index type in lower case, giving hnsw and flat.
            String name = index.get("indexType").toString().toLowerCase();
            String url = URLEncoder.encode("vectordb://vdb1/shop/Tables/" + name, StandardCharsets.UTF_8);
            // The vector column's precision 8 gives the dimension, as describe reports dimension
            // as precision, and the index settings ride in its tags.
            app.call("POST", "/" + id + "/tableDefinition?url=" + url, Map.of("columnSetMetadata", Map.of("name", name, "columns", List.of(
                    Map.of("name", "id", "type", "string", "precision", 0, "scale", 0),
                    Map.of("name", "vector", "type", "vector", "precision", 8, "scale", 0, "tags", index)))));
            assertTrue(collections().contains(name), collections().toString());
            app.call("DELETE", "/" + id + "/tableDefinition?url=" + url, null);
            // After each drop only books may remain. A failing drop stops the loop before the
            // second index type is tried.
            assertEquals(List.of("books"), collections());
        }
    }
}
