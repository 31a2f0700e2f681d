/*
 * Starts the packaged program with github.url pointing at a local AppApis server and installs the
 * plugin once. It then drives the plugin through the program's HTTP endpoints. Browse is read
 * through web/data, one folder per request, and each returned entry carries the url to send for
 * its own contents. Files is read through rest/data and gives every file of the project in a
 * single result. The second argument of create fills the "project" parameter, so an unknown
 * project has to surface as the site's refusal.
 */
package org.gardavan.brackets.app.github;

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

/** The 010_github plugin zip installed into the packaged program, driven over HTTP against the local GitHub stand-in. */
class GitHubPluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        apis = new AppApis(0);
        String base = "http://localhost:" + apis.getPort();
        app = BracketsRunner.start("-Dgithub.url=" + base + "/github");
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        apis.stop();
    }

    /**
     * The account is always "acme"; the second argument is the project name, not a token.
     */
    static String create(String name, String key) throws Exception {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"account\" value=\"acme\"/><parameter name=\"project\" value=\"" + key + "\"/>" + "</group></group></parameters>";
        return app.call("POST", "/app", Map.of("name", name, "sourceType", "github", "sourceCategory", "APPSYSTEM",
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
    void projectIsBrowsedFolderByFolderAndReadWhole() throws Exception {
        String id = create("gh", "demo");
        assertEquals(List.of("Browse"), values(app.call("GET", "/app/" + id + "/children?name=brow", null), "name"));
        // web/data with no body lists the root; the names arrive sorted, files and folders mixed.
        JsonNode root = app.call("POST", "/app/" + id + "/web/data?url=" + url("github://gh/Browse"), null);
        assertEquals(List.of("README.md", "docs", "pom.xml", "src"), values(root, "name"));
        // The type strings are compared exactly as the program returns them.
        assertEquals(List.of("UNSTRUCTED", "DIRECTORY", "UNSTRUCTED", "DIRECTORY"), values(root, "type"));
        // Index 3 is "src", which depends on the order asserted two lines up.
        JsonNode src = app.call("POST", "/app/" + id + "/web/data?url=" + url(root.get(3).get("url").asText()), null);
        assertEquals(List.of("Main.java", "util"), values(src, "name"));
        // Index 1 within src is the "util" folder.
        JsonNode util = app.call("POST", "/app/" + id + "/web/data?url=" + url(src.get(1).get("url").asText()), null);
        assertEquals(List.of("Strings.java"), values(util, "name"));
        // Files lists the root's files first, then those of docs, then those of src and util, for
        // five files in all.
        JsonNode files = app.call("POST", "/app/" + id + "/rest/data?url=" + url("github://gh/Files"), Map.of());
        assertEquals(List.of("README.md", "pom.xml", "guide.md", "Main.java", "Strings.java"), values(files, "name"));
    }

    @Test
    void unknownProjectGivesTheSitesRefusal() throws Exception {
        String id = create("bad", "missing");
        // The unknown project is expected to make the program answer 500, with the site's 404 in
        // the body.
        HttpResponse<String> response = app.send("POST", "/app/" + id + "/web/data?url=" + url("github://bad/Browse"), null);
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Status code : 404"), response.body());
    }
}
