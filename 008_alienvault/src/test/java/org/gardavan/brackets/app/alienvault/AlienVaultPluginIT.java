/*
 * Starts the packaged program with alienvault.url pointing at a local AppApis server and installs
 * the plugin once for all tests. It then drives the plugin only through the program's HTTP
 * endpoints: the source lifecycle, browsing and reading pulses, and a key that is refused. Every
 * test creates its own sources in the same running program and not all are deleted, so list
 * assertions check containment, which stays true whatever other tests added.
 */
package org.gardavan.brackets.app.alienvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.apis.AppApis;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The 008 plugin zip installed into the packaged program, driven over HTTP against the local OTX stand-in. */
class AlienVaultPluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        apis = new AppApis(0);
        // The url reaches the started program as a JVM system property option.
        app = BracketsRunner.start("-Dalienvault.url=http://localhost:" + apis.getPort() + "/alienvault");
        // A failed install stops the whole class here, before any test runs.
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        apis.stop();
    }

    /**
     * The key is placed into the accessToken attribute without XML escaping.
     */
    static Map<String, Object> source(String name, String key) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<group name=\"authSettingsService\"><parameter name=\"accessToken\" value=\"" + key + "\"/></group>"
                + "</group></group></parameters>";
        return Map.of("name", name, "sourceType", "alienvault", "sourceCategory", "APPSYSTEM", "xmlConfiguration", xml,
                "group", Map.of("id", "003004"));
    }

    /**
     * The new source's id is read from the response of POST /app.
     */
    static String create(String name, String key) throws Exception {
        return app.call("POST", "/app", source(name, key)).get("id").asText();
    }

    /**
     * Takes one text field from each array element; an element without the field causes a
     * NullPointerException.
     */
    static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add(node.get(field).asText()));
        return values;
    }

    /**
     * The service url is encoded because it is a query parameter value containing ":" and "/".
     */
    static String data(String id, String service) {
        return "/app/" + id + "/rest/data?url=" + URLEncoder.encode("alienvault://" + service, StandardCharsets.UTF_8);
    }

    @Test
    void sourcesAreCreatedListedShownUpdatedAndDeleted() throws Exception {
        // Exactly one plugin type is expected to be installed.
        assertEquals(List.of("alienvault"), values(app.call("GET", "/app/metadata", null), "name"));
        String one = create("one", "otx-key"), two = create("two", "otx-key"), three = create("three", "otx-key");
        assertTrue(values(app.call("GET", "/app/list", null), "name").containsAll(List.of("one", "two", "three")));
        // The PUT resends the whole source plus an alias; the copy is needed because Map.of cannot
        // take the extra entry.
        Map<String, Object> update = new HashMap<>(source("one", "otx-key"));
        update.put("alias", "One");
        app.call("PUT", "/app/" + one, update);
        assertEquals("One", app.call("GET", "/app/" + one, null).get("alias").asText());
        app.call("DELETE", "/app/" + one, null);
        // The batch delete takes a JSON list of ids as its body.
        app.call("DELETE", "/app/batch", List.of(two, three));
        List<String> ids = values(app.call("GET", "/app/list", null), "id");
        assertFalse(ids.contains(one) || ids.contains(two) || ids.contains(three));
    }

    @Test
    void pulsesAreBrowsedAndReadPageByPage() throws Exception {
        String id = create("otx", "otx-key");
        // The lower-case filter "search" finds "SearchPulses" and not "SubscribedPulses", so name
        // matching ignores case.
        assertEquals(List.of("SearchPulses"), values(app.call("GET", "/app/" + id + "/children?name=search", null), "name"));
        // The element's "parameters" field is XML text declaring the service's parameters.
        String element = app.call("GET", "/app/" + id + "/dataobj/element?url=alienvault://otx/SearchPulses", null)
                .get("parameters").asText();
        assertTrue(element.contains("name=\"q\"") && element.contains("name=\"page\""), element);
        // With limit 1, page 2 holds only the second pulse.
        JsonNode rows = app.call("POST", data(id, "otx/SearchPulses"), Map.of("q", "emotet", "limit", "1", "page", "2"));
        assertEquals(List.of("Emotet loader hashes"), values(rows, "name"));
        rows = app.call("POST", data(id, "otx/SubscribedPulses"), Map.of("modified_since", "2024-02-01 00:00:00"));
        assertEquals(List.of("65a0c1", "65a0c2"), values(rows, "id"));
    }

    @Test
    void wrongKeyGivesTheApisRefusal() throws Exception {
        String id = create("bad", "wrong-key");
        // The refused call makes the program answer 500, and its body is expected to carry the
        // upstream 403.
        HttpResponse<String> response = app.send("POST", data(id, "bad/SearchPulses"), "{\"q\":\"emotet\"}");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Status code : 403"), response.body());
    }
}
