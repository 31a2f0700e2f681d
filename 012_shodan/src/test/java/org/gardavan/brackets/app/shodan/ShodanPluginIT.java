/*
 * Installs the plugin zip into a launched program and checks over HTTP that a Shodan source lists
 * and describes its search object, returns rows for host search and host info, and passes on a
 * refused key. install points the program's shodan URL at an AppApis server. Each test creates a
 * source with create, reads fields with values and sends source URLs encoded by url. app and apis
 * are shared by both tests and closed in stop.
 */
package org.gardavan.brackets.app.shodan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.apis.AppApis;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The 012_shodan plugin zip installed into the packaged program, driven over HTTP against the local Shodan stand-in. */
class ShodanPluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        apis = new AppApis(0);
        String base = "http://localhost:" + apis.getPort();
        app = BracketsRunner.start("-Dshodan.url=" + base + "/shodan");
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        apis.stop();
    }

    static String create(String name, String key) throws Exception {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<group name=\"authSettingsService\"><parameter name=\"accessToken\" value=\"" + key + "\"/></group>" + "</group></group></parameters>";
        return app.call("POST", "/app", Map.of("name", name, "sourceType", "shodan", "sourceCategory", "APPSYSTEM",
                "xmlConfiguration", xml, "group", Map.of("id", "003004"))).get("id").asText();
    }

    static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add(node.get(field).asText()));
        return values;
    }

    static String url(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Test
    void bannersAreSearchedAndReadByHost() throws Exception {
        String id = create("sho", "shodan-key");
        // With search as the name filter, only HostSearch is returned.
        assertEquals(List.of("HostSearch"), values(app.call("GET", "/app/" + id + "/children?name=search", null), "name"));
        assertTrue(app.call("GET", "/app/" + id + "/dataobj/element?url=" + url("shodan://sho/HostSearch"), null)
                .get("parameters").asText().contains("name=\"query\""));
        // HostSearch takes the query parameter its description lists, and mysql matches a single
        // host.
        JsonNode rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("shodan://sho/HostSearch"), Map.of("query", "mysql"));
        assertEquals(List.of("198.51.100.7"), values(rows, "ip_str"));
        // HostInfo is read by ip and gives one row per service, here two products in this order.
        rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("shodan://sho/HostInfo"), Map.of("ip", "192.0.2.10"));
        assertEquals(List.of("OpenSSH", "nginx"), values(rows, "product"));
    }

    @Test
    void wrongKeyGivesTheApisRefusal() throws Exception {
        String id = create("bad", "wrong-key");
        // send keeps the non-200 response rather than failing, so both status and body can be
        // checked.
        HttpResponse<String> response = app.send("POST", "/app/" + id + "/rest/data?url=" + url("shodan://bad/HostSearch"),
                "{\"query\":\"mysql\"}");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Invalid API key"), response.body());
    }
}
