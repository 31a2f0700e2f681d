/*
 * Starts an embedded Neo4j with Bolt on a free loopback port and authentication off, seeds it with
 * alice KNOWS bob, and keeps alice's internal node id. The program is then started, the plugin
 * installed and one source saved in @BeforeAll; tests only read, so they share it in any order.
 * The tree, describe and links endpoints are checked against that seed graph.
 */
package org.gardavan.brackets.graph.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/** The 021 plugin zip installed into the packaged program, its graph jobs driven over HTTP against an embedded Neo4j (Bolt). */
class Neo4jPluginIT {
    static DatabaseManagementService neo4j;
    static BracketsRunner app;
    static String id;
    static long alice;

    @BeforeAll
    static void install() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket closes so Neo4j can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Authentication is off, so the accountName and password in the source are accepted
        // without checking.
        neo4j = new DatabaseManagementServiceBuilder(Files.createTempDirectory("neo4j"))
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false).build();
        // Returns alice's id(a) as a Long for the links query; both nodes and the edge come from
        // one statement.
        alice = (Long) neo4j.database("neo4j").executeTransactionally(
                "CREATE (a:Person {name:'alice'})-[:KNOWS {since:2020}]->(b:Person {name:'bob'}) RETURN id(a) AS id",
                Map.of(), result -> result.next().get("id"));
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
        // The url is left empty while address and port carry the Bolt endpoint.
        id = app.call("POST", "/dbSource", Map.of("name", "graph1", "sourceType", "neo4j", "sourceCategory", "DATABASE",
                "group", Map.of("id", "003001"), "xmlConfiguration", "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
                        + "<group name=\"connectionSettings\"><parameter name=\"url\" value=\"\"/>"
                        + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"port\" value=\"" + port + "\"/>"
                        + "<parameter name=\"accountName\" value=\"neo4j\"/><parameter name=\"password\" value=\"none\"/>"
                        + "</group></group></parameters>")).get("id").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        neo4j.shutdown();
    }

    static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    void theSourceIsListedAndItsConnectionTested() throws Exception {
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("graph1"));
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("neo4j"));
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    void theObjectTreeHoldsVerticesAndEdges() throws Exception {
        List<String> urls = app.call("GET", "/" + id + "/tableDefinition/list", null).findValuesAsText("url");
        // The tree has a Graphs folder with fixed Vertex and Edge entries rather than one entry
        // per label.
        assertTrue(urls.containsAll(List.of("neo4j://graph1/Graphs", "neo4j://graph1/Graphs/Vertex", "neo4j://graph1/Graphs/Edge")),
                urls.toString());
    }

    @Test
    void verticesAndEdgesAreDescribed() throws Exception {
        JsonNode vertex = app.call("GET", "/" + id + "/describe?url=" + q("neo4j://graph1/Graphs/Vertex"), null);
        // Vertices describe as id, labels and properties; edges add a type column.
        assertTrue(vertex.findValuesAsText("name").containsAll(List.of("id", "labels", "properties")), vertex.toString());
        JsonNode edge = app.call("GET", "/" + id + "/describe?url=" + q("neo4j://graph1/Graphs/Edge"), null);
        assertTrue(edge.findValuesAsText("name").contains("type"), edge.toString());
    }

    @Test
    void theLinksOfAVertexAreItsNeighbours() throws Exception {
        // alice has one outgoing KNOWS edge, so her links are exactly one entry ending at bob.
        JsonNode links = app.call("GET", "/dbSource/links/" + id + "?vertexId=" + alice + "&url=" + q("neo4j://graph1/Graphs/Vertex"), null);
        assertEquals(1, links.size(), links.toString());
        assertEquals("KNOWS", links.get(0).get("edge").get("type").asText());
        assertEquals("bob", links.get(0).get("end").get("properties").get("name").asText(), links.toString());
    }
}
