/*
 * Installs the plugin zip into a launched program and checks Hugging Face dataset browsing,
 * description and row reading over HTTP; one test builds the data source in this JVM instead.
 * install starts AppApis and points the program's two huggingface URLs at it. The HTTP tests
 * create a source with create, pick fields out of the JSON answers with values, and pass source
 * URLs encoded by url. app and apis are shared by all tests and closed by stop.
 * rowsArePagedForwardAndBack skips HTTP and calls the factory and the data object's paging methods
 * directly.
 */
package org.gardavan.brackets.app.huggingface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.apis.AppApis;
import org.gardavan.brackets.app.AbstractDataServiceObject;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.it.BracketsRunner;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The 011_huggingface plugin zip installed into the packaged program, driven over HTTP against the local HuggingFace stand-in. */
class HuggingFacePluginIT {
    static AppApis apis;
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        // Set before AppApis is constructed, so the value is in place when it starts; this matches
        // page 1 of the listing below holding two names.
        System.setProperty("apis.huggingface.perPage", "2");
        apis = new AppApis(0);
        String base = "http://localhost:" + apis.getPort();
        app = BracketsRunner.start("-Dhuggingface.url=" + base + "/huggingface", "-Dhuggingface.datasets.url=" + base + "/hf-datasets");
        // If the install answers anything but 200, the class stops here before any test runs.
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        apis.stop();
    }

    static String create(String name, String key) throws Exception {
        // The key goes into the attribute unescaped, so it must hold no double quote, ampersand or
        // angle bracket; the tests pass the whole header value, such as Bearer hf_token.
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"accessToken\" value=\"" + key + "\"/>" + "</group></group></parameters>";
        // The answer must carry an id field, which later calls put into their /app/{id} paths.
        return app.call("POST", "/app", Map.of("name", name, "sourceType", "huggingface", "sourceCategory", "APPSYSTEM",
                "xmlConfiguration", xml, "group", Map.of("id", "003004"))).get("id").asText();
    }

    static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        // Every element must carry the field: JsonNode.get returns null for a missing one, and
        // asText then throws.
        array.forEach(node -> values.add(node.get(field).asText()));
        return values;
    }

    static List<Object> texts(AbstractDataServiceObject rows, Map<String, Object> parameters) throws Exception {
        List<Object> texts = new ArrayList<>();
        // Only the first column of each row is kept, which for this dataset is the review text.
        rows.getData(parameters, null).getRows().forEach(row -> texts.add(row[0]));
        return texts;
    }

    static String url(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Test
    void datasetsAreBrowsedDescribedAndRead() throws Exception {
        String id = create("hf", "Bearer hf_token");
        // name acts as a filter on the children: model yields only the Models entry.
        assertEquals(List.of("Models"), values(app.call("GET", "/app/" + id + "/children?name=model", null), "name"));
        // The page number is appended last, so children + 1 and children + 2 ask for pages 1 and 2
        // of the datasets matching tiny.
        String children = "/app/" + id + "/children?url=" + url("huggingface://hf/DataSets") + "&name=tiny&pageNum=";
        assertEquals(List.of("acme/tiny-reviews", "acme/tiny-questions"), values(app.call("GET", children + 1, null), "name"));
        // Page 1 already holds both tiny datasets, so page 2 is an empty array.
        assertEquals(0, app.call("GET", children + 2, null).size());
        String dataset = url("huggingface://hf/DataSets/acme/tiny-reviews");
        JsonNode element = app.call("GET", "/app/" + id + "/dataobj/element?url=" + dataset, null);
        assertTrue(element.get("parameters").asText().contains("name=\"query_button\" label=\"Query\" value=\"true\""));
        assertTrue(element.get("compoxes").asText().contains("{\"label\":\"test\",\"value\":\"test\"}"));
        // offset 1 with length 1 selects a single row of the train split.
        JsonNode rows = app.call("POST", "/app/" + id + "/rest/data?url=" + dataset,
                Map.of("config", "default", "split", "train", "offset", "1", "length", "1"));
        assertEquals(List.of("Broke after a week"), values(rows, "text"));
        // asBoolean(true) would give true for a missing field, so this passes only when verified
        // is present and false.
        assertEquals(false, rows.get(0).get("verified").asBoolean(true));
        // Without the tiny filter, page 2 holds the third dataset, lab/weather-small.
        String second = "/app/" + id + "/children?url=" + url("huggingface://hf/DataSets") + "&pageNum=2";
        assertEquals(List.of("lab/weather-small"), values(app.call("GET", second, null), "name"));
        assertEquals(List.of("Oslo"), values(app.call("POST", "/app/" + id + "/rest/data?url=" + url("huggingface://hf/DataSets/lab/weather-small"),
                Map.of("config", "default", "split", "train")), "city"));
    }

    @Test
    void wrongTokenGivesTheApisRefusal() throws Exception {
        String id = create("bad", "Bearer wrong");
        // send returns the raw response, so the 500 status and the plain body can be checked.
        HttpResponse<String> response = app.send("POST", "/app/" + id + "/rest/data?url="
                + url("huggingface://bad/DataSets/acme/tiny-reviews"), "{\"config\":\"default\",\"split\":\"train\"}");
        assertEquals(500, response.statusCode());
        // The upstream 401 shows up inside the program's error body; the body also serves as the
        // assertion's failure message.
        assertTrue(response.body().contains("Status code : 401"), response.body());
    }

    @Test
    void rowsArePagedForwardAndBack() throws Exception {
        String base = "http://localhost:" + apis.getPort();
        // The launched program got these as -D options; the factory here runs inside this JVM, so
        // they are set for it too.
        System.setProperty("huggingface.url", base + "/huggingface");
        System.setProperty("huggingface.datasets.url", base + "/hf-datasets");
        DataSourceConnectionSettings settings = new DataSourceConnectionSettings();
        settings.setDataSourceCategory(DataSourceCategory.APPSYSTEM);
        settings.setType("huggingface");
        settings.setName("hf");
        settings.setGroupParameter(new GroupParameter("configuration"));
        settings.getGroupParameter().getParameters().addAll(ParameterUtils.fromXmlString("<parameters><group name=\"connectionSettings\">"
                + "<parameter name=\"accessToken\" value=\"Bearer hf_token\"/></group></parameters>"));
        // Every context method returns a proxy of the interface passed as its first argument, and
        // that proxy's methods all return null; the factory may therefore only call context
        // methods whose first argument is a Class.
        DataSourceContext context = (DataSourceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataSourceContext.class }, (proxy, method, args) -> Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] { (Class<?>) args[0] }, (p, m, a) -> null));
        AbstractDataServiceObject rows = (AbstractDataServiceObject) new HuggingFaceAppSourceFactory().createDataSource(settings, context)
                .getDataObject("huggingface://hf/DataSets/acme/tiny-reviews");
        Map<String, Object> parameters = new HashMap<>(Map.of("config", "default", "split", "train", "offset", "0", "length", "1"));
        // Starting from offset 0 with length 1, one next step yields the row the HTTP test read at
        // offset 1, and a second step yields the row after it.
        rows.buildNextPageRequest(parameters);
        assertEquals(List.of("Broke after a week"), texts(rows, parameters));
        rows.buildNextPageRequest(parameters);
        assertEquals(List.of("Does the job"), texts(rows, parameters));
        rows.buildPrevPageRequest(parameters);
        assertEquals(List.of("Broke after a week"), texts(rows, parameters));
    }
}
