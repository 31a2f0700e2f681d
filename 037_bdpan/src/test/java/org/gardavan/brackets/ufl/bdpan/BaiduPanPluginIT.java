/*
 * Installs the plugin, creates a Baidu Pan file source with an account name and access token in
 * its xml, and runs its connection test. The test expects a failure whose body names the service
 * host. One program is started in start, shared by the test and closed in stop.
 */
package org.gardavan.brackets.ufl.bdpan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 037 plugin zip installed into the program; Baidu's servers can't be reached from here, which its client reports. */
class BaiduPanPluginIT {
    /**
     * Writes the source map as the request body and reads the created id back from the response.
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
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"accountName\" value=\"brackets\"/><parameter name=\"accessToken\" value=\"token\"/>"
                + "</group></group></parameters>";
        Map<String, Object> source = Map.of("name", "bdpan1", "sourceType", "bdpan", "sourceCategory", "FILESYSTEM",
                "baseDir", "/apps/brackets", "xmlConfiguration", xml, "group", Map.of("id", "003002"));
        HttpResponse<String> created = app.send("POST", "/fileSource", JSON.writeValueAsString(source));
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(app.get("/fileSource/list").body().contains("bdpan1"));
        // The id read from the create response selects the source whose connection is tested.
        HttpResponse<String> status = app.send("POST", "/fileSource/status/" + JSON.readTree(created.body()).get("id").asText(), null);
        // Any non-200 status passes; the body check ties the failure to the client's attempt to
        // reach the service host.
        assertNotEquals(200, status.statusCode());
        assertTrue(status.body().contains("pan.baidu.com"), status.body());
    }
}
