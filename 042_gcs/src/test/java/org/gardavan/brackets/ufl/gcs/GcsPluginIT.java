package org.gardavan.brackets.ufl.gcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.net.http.HttpResponse;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 042 plugin zip installed into the program; a service account whose token endpoint is a closed local port, so the connection test gets the SDK's refusal. */
class GcsPluginIT {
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
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        String account = "{&quot;type&quot;:&quot;service_account&quot;,&quot;project_id&quot;:&quot;brackets&quot;,"
                + "&quot;private_key_id&quot;:&quot;k1&quot;,&quot;private_key&quot;:&quot;" + key + "&quot;,"
                + "&quot;client_email&quot;:&quot;it@brackets.iam.gserviceaccount.com&quot;,&quot;client_id&quot;:&quot;1&quot;,"
                + "&quot;token_uri&quot;:&quot;http://127.0.0.1:" + port + "/token&quot;}";
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"accessToken\" value=\"" + account + "\"/></group></group></parameters>";
        Map<String, Object> source = Map.of("name", "gcs1", "sourceType", "gcs", "sourceCategory", "FILESYSTEM",
                "baseDir", "/files", "xmlConfiguration", xml, "group", Map.of("id", "003002"));
        HttpResponse<String> created = app.send("POST", "/fileSource", JSON.writeValueAsString(source));
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(app.get("/fileSource/list").body().contains("gcs1"));
        HttpResponse<String> status = app.send("POST", "/fileSource/status/" + JSON.readTree(created.body()).get("id").asText(), null);
        assertNotEquals(200, status.statusCode());
        assertTrue(status.body().contains("Connection refused"), status.body());
    }
}
