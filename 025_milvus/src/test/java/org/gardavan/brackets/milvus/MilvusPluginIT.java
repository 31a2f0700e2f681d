/*
 * Runs the packaged program with the Milvus plugin installed and drives its database endpoints
 * over HTTP against an in-process Milvus gRPC server. All tests share the static state set up once
 * in install: the server, a direct client, the running program and the source id. The direct
 * client seeds the "books" collection before the program starts. It also checks the server's own
 * view after the program has changed it. Test order is not fixed, so each test leaves "books" as
 * it found it.
 */
package org.gardavan.brackets.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.grpc.Server;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.param.ConnectParam;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.ShowCollectionsParam;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.gardavan.brackets.milvusserver.MilvusServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 025 plugin zip installed into the packaged program, its database jobs driven over HTTP against the Milvus stand-in. */
class MilvusPluginIT {
    /**
     * Encoded because it travels as a query parameter, where the ':' and '/' of the object URL
     * would otherwise be read as part of the request path.
     */
    static final String BOOKS = URLEncoder.encode("milvus://milvus1/default/Views/books", StandardCharsets.UTF_8);
    static Server server;
    static MilvusServiceClient client;
    static BracketsRunner app;
    static String id;

    @BeforeAll
    static void install() throws Exception {
        // getPort reads back the port the server really listens on; both the client below and the
        // source's XML configuration use that value.
        server = MilvusServer.start(0);
        client = new MilvusServiceClient(ConnectParam.newBuilder().withHost("127.0.0.1").withPort(server.getPort()).build());
        // Created directly through the client, so the plugin only reads it: an Int64 primary key
        // "id" and a 4-dimension float vector "vec", in that order, which the describe test
        // expects.
        client.createCollection(CreateCollectionParam.newBuilder().withCollectionName("books")
                .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64).withPrimaryKey(true).build())
                .addFieldType(FieldType.newBuilder().withName("vec").withDataType(DataType.FloatVector).withDimension(4).build())
                .build());
        app = BracketsRunner.start();
        // The plugin must be installed before the milvus source type exists for the POST below.
        assertEquals(200, app.installPlugin().statusCode());
        // The returned id is the path prefix of every later call; the empty url parameter leaves
        // address and port to name the server.
        id = app.call("POST", "/dbSource", Map.of("name", "milvus1", "sourceType", "milvus", "sourceCategory", "DATABASE",
                "group", Map.of("id", "003001"), "xmlConfiguration", "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
                        + "<group name=\"connectionSettings\"><parameter name=\"url\" value=\"\"/>"
                        + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"port\" value=\"" + server.getPort() + "\"/>"
                        + "</group></group></parameters>")).get("id").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        // Shut down in the reverse order of startup, so the program's connection goes before the
        // server it points at.
        app.close();
        client.close();
        server.shutdownNow();
    }

    /**
     * Request-side column description; scale is always 0, and precision holds a VarChar length or
     * a vector dimension, as used in collectionsAreCreatedAndDropped.
     */
    static Map<String, Object> column(String name, String type, int precision) {
        return Map.of("name", name, "type", type, "precision", precision, "scale", 0);
    }

    @Test
    void theSourceIsListedAndItsConnectionTested() throws Exception {
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("milvus1"));
        // The response body is not inspected here.
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    void theObjectTreeHoldsTheCollections() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list", null);
        assertTrue(tree.findValuesAsText("url").contains("milvus://milvus1/default/Views/books"), tree.toString());
    }

    @Test
    void aCollectionIsDescribedWithItsKey() throws Exception {
        JsonNode table = app.call("GET", "/" + id + "/describe?url=" + BOOKS, null);
        assertEquals(List.of("id", "vec"), table.get("columnSetMetadata").get("columns").findValuesAsText("name"), table.toString());
        assertEquals("id", table.get("primaryKey").get("columnNames").get(0).asText());
    }

    @Test
    void indexesAreAddedShownAndDropped() throws Exception {
        app.call("POST", "/" + id + "/dataIndex?url=" + BOOKS, Map.of("name", "vec_idx", "type", "ivf_flat", "field", List.of("vec")));
        JsonNode indexes = app.call("GET", "/" + id + "/dataIndex?url=" + BOOKS, null);
        assertEquals(List.of("vec_idx"), indexes.findValuesAsText("name"), indexes.toString());
        app.call("DELETE", "/" + id + "/dataIndex?indexName=vec_idx&url=" + BOOKS, null);
        // After the drop the listing is an empty JSON array, so its size is 0.
        assertEquals(0, app.call("GET", "/" + id + "/dataIndex?url=" + BOOKS, null).size());
    }

    @Test
    void collectionsAreCreatedAndDropped() throws Exception {
        String url = URLEncoder.encode("milvus://milvus1/default/Views/made", StandardCharsets.UTF_8);
        JsonNode made = app.call("POST", "/" + id + "/tableDefinition?url=" + url, Map.of("columnSetMetadata", Map.of("name", "made",
                "columns", List.of(column("key", "Int64", 0), column("title", "VarChar", 32), column("embedding", "FloatVector", 8))),
                "primaryKey", Map.of("name", "key", "columnNames", List.of("key"))));
        // Column 1 is "title"; its precision of 32 must come back unchanged after the round trip
        // through the server.
        assertEquals(32, made.get("columnSetMetadata").get("columns").get(1).get("precision").asInt(), made.toString());
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + url, null);
        // Only "books" remains once "made" is dropped, because no other test creates a collection.
        assertEquals(List.of("books"), client.showCollections(ShowCollectionsParam.newBuilder().build()).getData().getCollectionNamesList());
    }
}
