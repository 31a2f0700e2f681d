/*
 * Installs the plugin into a freshly started program, creates an Alluxio file source pointed at a
 * local port where nothing listens, and checks that its connection test fails with a message
 * naming that address. One runner is started in start, shared by the test and closed in stop, so
 * the plugin is installed before any source request is sent.
 */
package org.gardavan.brackets.ufl.alluxio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 035 plugin zip installed into the program; no Alluxio master runs here (alluxio-minicluster 2.9.6 does not serve
 *  on Java 17), so its client reports the closed port. */
class AlluxioPluginIT {
    /**
     * Shared Jackson mapper: it writes the source map as the request body and reads the created id
     * back out of the response.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static BracketsRunner app;

    @BeforeAll
    static void start() throws Exception {
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    @Test
    void aSourceIsCreatedAndItsConnectionTestReachesTheClient() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once,
        // so the port is free but unserved and the client's connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The xml holds the connection group (address, port, user name) and an empty confFiles
        // table; the chosen port is spliced in as text.
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"port\" value=\"" + port + "\"/>"
                + "<parameter name=\"userName\" value=\"brackets\"/></group></group>"
                + "<table name=\"confFiles\"><head horizontal=\"false\"><parameter name=\"fileName\"/>"
                + "<parameter name=\"fileContent\"/></head></table></parameters>";
        Map<String, Object> source = Map.of("name", "alluxio1", "sourceType", "alluxio", "sourceCategory", "FILESYSTEM",
                "baseDir", "/", "xmlConfiguration", xml, "group", Map.of("id", "003002"));
        HttpResponse<String> created = app.send("POST", "/fileSource", JSON.writeValueAsString(source));
        assertEquals(200, created.statusCode(), created.body());
        // The id from the create response is the key the status request below is sent to.
        String id = JSON.readTree(created.body()).get("id").asText();
        assertTrue(app.get("/fileSource/list").body().contains("alluxio1"));
        // the client retries for its alluxio.user.rpc.retry.max.duration (2 min, read from the JVM-wide configuration only)
        HttpResponse<String> status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.url()
                + "/fileSource/status/" + id)).timeout(Duration.ofMinutes(4)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any non-200 status passes; the body must carry the client's failure text and the
        // host:port form it prints, which ties the error to the port picked above.
        assertNotEquals(200, status.statusCode());
        assertTrue(status.body().contains("Failed to connect to master") && status.body().contains("127.0.0.1/<unresolved>:" + port), status.body());
    }
}
