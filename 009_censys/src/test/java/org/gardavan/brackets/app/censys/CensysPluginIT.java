/*
 * Starts the packaged program with censys.url pointing at a local AppApis server and installs the
 * plugin once. It then works only through the program's HTTP endpoints: it creates sources, lists
 * the children of one, reads a service's parameter description, runs a host search and a host
 * view, and checks that refused credentials surface as an error. Sources are created per test in
 * the same running program, and each test reads only the source it created.
 */
package org.gardavan.brackets.app.censys;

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

/** The 009_censys plugin zip installed into the packaged program, driven over HTTP against the local Censys stand-in. */
class CensysPluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        apis = new AppApis(0);
        String base = "http://localhost:" + apis.getPort();
        app = BracketsRunner.start("-Dcensys.url=" + base + "/censys");
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        apis.stop();
    }

    /**
     * The access token is a full Authorization header value, here a Basic credential, placed into
     * the XML without escaping.
     */
    static String create(String name, String key) throws Exception {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<group name=\"authSettingsService\"><parameter name=\"accessToken\" value=\"" + key + "\"/></group>" + "</group></group></parameters>";
        return app.call("POST", "/app", Map.of("name", name, "sourceType", "censys", "sourceCategory", "APPSYSTEM",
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

    /**
     * HTTP Basic form: the Base64 encoding of an id and a secret joined by a colon. getBytes uses
     * the default charset, which is fine for these ASCII characters.
     */
    static final String KEY = "Basic " + java.util.Base64.getEncoder().encodeToString("censys-id:censys-secret".getBytes());

    @Test
    void hostsAreSearchedAndViewed() throws Exception {
        String id = create("cen", KEY);
        // The filter "view" matches only HostView.
        assertEquals(List.of("HostView"), values(app.call("GET", "/app/" + id + "/children?name=view", null), "name"));
        assertTrue(app.call("GET", "/app/" + id + "/dataobj/element?url=" + url("censys://cen/HostView"), null)
                .get("parameters").asText().contains("name=\"at_time\""));
        // per_page 1 with cursor "1" gives exactly one host.
        JsonNode rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("censys://cen/HostsSearch"),
                Map.of("q", "HTTP", "per_page", "1", "cursor", "1"));
        assertEquals(List.of("192.0.2.20"), values(rows, "ip"));
        rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("censys://cen/HostView"),
                Map.of("ip", "198.51.100.7", "at_time", "2024-01-01 00:00:00"));
        // Each service is expected in the form port/NAME.
        assertEquals(List.of("3306/MYSQL"), values(rows, "services"));
    }

    @Test
    void wrongCredentialsGiveTheApisRefusal() throws Exception {
        // A different Basic value that the server is expected to refuse with 401, which the
        // program reports inside a 500.
        String id = create("bad", "Basic d3Jvbmc6d3Jvbmc=");
        HttpResponse<String> response = app.send("POST", "/app/" + id + "/rest/data?url=" + url("censys://bad/HostsSearch"), "{}");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Status code : 401"), response.body());
    }
}
