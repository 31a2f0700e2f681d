/*
 * Runs the elasticsearch7 plugin against a one-node Elasticsearch cluster started in this JVM,
 * with a books index created over REST before the program starts. @BeforeAll installs the plugin
 * and saves one source whose id every test uses; tests create only distinct objects, so they run
 * in any order. Checks go both through the program's HTTP API and straight to the cluster via es.
 * URLs and the source type use the elasticsearch7 scheme and name.
 */
package org.gardavan.brackets.elasticsearch7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 019 plugin zip (its 018 jar in deps/) installed into the packaged program, its database jobs driven over HTTP against Elasticsearch 7 in this JVM. */
class ElasticSearch7PluginIT {
    static ElasticsearchClusterRunner es;
    static String esUrl;
    static BracketsRunner app;
    static String id;

    @BeforeAll
    static void install() throws Exception {
        // Elasticsearch 7.10 asserts on cgroup v1 files that this machine (cgroup v2) lacks
        ElasticSearch7PluginIT.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        es = new ElasticsearchClusterRunner();
        // Loopback binding keeps the node reachable at the address built into esUrl.
        es.onBuild((number, settings) -> settings.put("network.host", "127.0.0.1"));
        // The node's data lives in a fresh temporary directory, deleted by es.clean in stop.
        es.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1)
                .basePath(Files.createTempDirectory("es").toString()).disableESLogger());
        // A single node can't place replicas, so yellow is the health to wait for.
        es.ensureYellow();
        // The runner picks the HTTP port, read back only after build.
        String port = es.node().settings().get("http.port");
        esUrl = "http://127.0.0.1:" + port;
        // books, with title as keyword and pages as long, is what the tree and describe tests look
        // for.
        HttpResponse<String> books = es("PUT", "/books", "{\"mappings\":{\"properties\":{\"title\":{\"type\":\"keyword\"},\"pages\":{\"type\":\"long\"}}}}");
        assertEquals(200, books.statusCode(), books.body());
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
        // The url parameter holds host:port only, with no scheme.
        id = app.call("POST", "/dbSource", Map.of("name", "es1", "sourceType", "elasticsearch7", "sourceCategory", "DATABASE",
                "group", Map.of("id", "003001"), "xmlConfiguration", "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
                        + "<group name=\"connectionSettings\"><parameter name=\"url\" value=\"127.0.0.1:" + port + "\"/>"
                        + "</group></group></parameters>")).get("id").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        es.close();
        es.clean();
    }

    /**
     * Builds each request with a fresh client and a JSON content type; passing null sends no body.
     */
    static HttpResponse<String> es(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(esUrl + path)).header("Content-Type", "application/json");
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    void theSourceIsListedAndItsConnectionTested() throws Exception {
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("es1"));
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("elasticsearch7"));
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    void theObjectTreeHoldsTheIndices() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list", null);
        assertTrue(tree.findValuesAsText("url").contains("elasticsearch7://es1/Tables/books"), tree.toString());
    }

    @Test
    void anIndexIsDescribedFromItsMapping() throws Exception {
        // Describe turns the index mapping into columns named after its fields.
        JsonNode columns = app.call("GET", "/" + id + "/describe?url=" + q("elasticsearch7://es1/Tables/books"), null)
                .get("columnSetMetadata").get("columns");
        assertTrue(columns.findValuesAsText("name").containsAll(List.of("title", "pages")), columns.toString());
    }

    @Test
    void indicesAreCreatedWithTheirMappingAndDropped() throws Exception {
        String url = q("elasticsearch7://es1/Tables/made");
        // Index settings travel in tags.settings; zero replicas suits a single node.
        app.call("POST", "/" + id + "/tableDefinition?url=" + url, Map.of("columnSetMetadata", Map.of("name", "made",
                "columns", List.of(Map.of("name", "title", "type", "keyword", "precision", 0, "scale", 0, "nullable", true)),
                "tags", Map.of("settings", Map.of("number_of_replicas", "0")))));
        String mapping = es("GET", "/made/_mapping", null).body();
        // Compact JSON from the cluster lets the mapping match as a substring.
        assertTrue(mapping.contains("\"title\":{\"type\":\"keyword\"}"), mapping);
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + url, null);
        // 404 on the index itself confirms the drop went through.
        assertEquals(404, es("GET", "/made", null).statusCode());
    }
}
