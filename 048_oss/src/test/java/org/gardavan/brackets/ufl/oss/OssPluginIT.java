/*
 * Starts the program with the OSS plugin installed and saves an OSS file source whose endpoint is
 * a loopback port with no listener. The test checks that the source is stored and listed, and that
 * its connection test fails with Connection refused. No OSS service runs, so only the path from
 * the HTTP endpoint down to the network attempt is exercised.
 */
package org.gardavan.brackets.ufl.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 048 plugin zip installed into the program; no OSS answers here, so its connection test gets the SDK's refusal. */
class OssPluginIT {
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
    void aSourceIsCreatedAndItsConnectionTestReachesTheSdk() throws Exception {
        int port;
        // Binding port 0 gets a free port. Closing the socket at once leaves that port with no
        // listener, which makes the later connection refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"endpoint\" value=\"http://127.0.0.1:" + port + "\"/>"
                + "<parameter name=\"accountName\" value=\"brackets\"/><parameter name=\"propRefreshAppkey\" value=\"ak\"/>"
                + "<parameter name=\"propRefreshSeckey\" value=\"sk\"/></group></group></parameters>";
        // baseDir /files and the keys ak and sk are accepted as given, since no request ever gets
        // as far as being authenticated.
        Map<String, Object> source = Map.of("name", "oss1", "sourceType", "oss", "sourceCategory", "FILESYSTEM",
                "baseDir", "/files", "xmlConfiguration", xml, "group", Map.of("id", "003002"));
        HttpResponse<String> created = app.send("POST", "/fileSource", JSON.writeValueAsString(source));
        // Creating the source must answer 200 even though nothing listens at the endpoint; the
        // body is shown if it does not.
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(app.get("/fileSource/list").body().contains("oss1"));
        // Tests the connection of the saved source by the id taken from the create answer.
        HttpResponse<String> status = app.send("POST", "/fileSource/status/" + JSON.readTree(created.body()).get("id").asText(), null);
        assertNotEquals(200, status.statusCode());
        assertTrue(status.body().contains("Connection refused"), status.body());
    }
}
