/*
 * Installs the plugin zip into a launched program, reads stock lists and daily quotes from a
 * Tushare source over HTTP, and checks that a refused token reaches the caller. install points the
 * program's tushare URL at an AppApis server. Each test creates a source with create and compares
 * fields picked out by values, with source URLs encoded by url. app and apis serve both tests and
 * are closed in stop.
 */
package org.gardavan.brackets.app.tushare;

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

/** The 013_tushare plugin zip installed into the packaged program, driven over HTTP against the local Tushare stand-in. */
class TusharePluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        apis = new AppApis(0);
        String base = "http://localhost:" + apis.getPort();
        app = BracketsRunner.start("-Dtushare.url=" + base + "/tushare");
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
        return app.call("POST", "/app", Map.of("name", name, "sourceType", "tushare", "sourceCategory", "APPSYSTEM",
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
    void stocksAndQuotesAreRead() throws Exception {
        String id = create("tus", "tushare-token");
        // With dai as the name filter, daily alone comes back.
        assertEquals(List.of("daily"), values(app.call("GET", "/app/" + id + "/children?name=dai", null), "name"));
        assertTrue(app.call("GET", "/app/" + id + "/dataobj/element?url=" + url("tushare://tus/daily"), null)
                .get("parameters").asText().contains("name=\"start_date\""));
        // stock_basic filtered by exchange SSE yields two companies in this order.
        JsonNode rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("tushare://tus/stock_basic"), Map.of("exchange", "SSE"));
        assertEquals(List.of("SPD Bank", "Kweichow Moutai"), values(rows, "name"));
        // start_date is sent as 2024-01-03, and the rows come back with compact trade dates,
        // 20240103 and 20240104.
        rows = app.call("POST", "/app/" + id + "/rest/data?url=" + url("tushare://tus/daily"),
                Map.of("ts_code", "000001.SZ", "start_date", "2024-01-03"));
        assertEquals(List.of("20240103", "20240104"), values(rows, "trade_date"));
        // close arrives as a number, so it is read with asDouble and compared as 9.11.
        assertEquals(9.11, rows.get(1).get("close").asDouble());
    }

    @Test
    void wrongTokenGivesTheApisRefusal() throws Exception {
        String id = create("bad", "wrong-token");
        // The empty JSON object sends no parameters; the answer is a 500 whose body carries the
        // API's Invalid token text.
        HttpResponse<String> response = app.send("POST", "/app/" + id + "/rest/data?url=" + url("tushare://bad/daily"), "{}");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("Invalid token"), response.body());
    }
}
