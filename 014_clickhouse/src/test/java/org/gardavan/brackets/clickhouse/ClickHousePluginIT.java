/*
 * Drives a ClickHouse database source through its life over HTTP: it is created, listed, updated,
 * connection-tested, browsed and finally dropped, while the table it browses is made directly over
 * JDBC. install recreates default.ch_a through the shared db connection and starts the program
 * with the plugin installed. The tests run in @Order sequence because id, set by the first test,
 * names the source in later calls. The last test deletes both the table and the source, so it has
 * to come after all the others.
 */
package org.gardavan.brackets.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** The 014 plugin zip installed into the packaged program, driven over HTTP against Debian's clickhouse-server 18.16
 * for the jobs whose SQL that server takes (its tables are made here: the plugin's CREATE TABLE needs a newer server). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClickHousePluginIT {
    /**
     * Serialises a source map for send, which takes its body as a raw string.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final String A = "clickhouse://ch1/Tables/ch_a";
    static BracketsRunner app;
    static Connection db;
    /**
     * Set by the first test and read by later ones, so running a later test on its own leaves it
     * null.
     */
    static String id;

    @BeforeAll
    static void install() throws Exception {
        db = DriverManager.getConnection("jdbc:clickhouse://localhost:8123/default?compress=0", "default", "");
        try (Statement statement = db.createStatement()) {
            // Dropping the table first lets a rerun start from an empty ch_a instead of failing on
            // the one already there.
            statement.execute("drop table if exists default.ch_a");
            statement.execute("create table default.ch_a (id UInt32, name String) engine = MergeTree order by id");
        }
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        db.close();
    }

    static Map<String, Object> source(String password) {
        // The url value keeps its placeholders, while address, port, database and account come as
        // parameters of their own; the password is inserted unescaped.
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"url\" value=\"jdbc:clickhouse://%s:%p/%d?compress=0\"/>"
                + "<parameter name=\"driver\" value=\"ru.yandex.clickhouse.ClickHouseDriver\"/>"
                + "<parameter name=\"address\" value=\"localhost\"/><parameter name=\"port\" value=\"8123\"/>"
                + "<parameter name=\"dbName\" value=\"default\"/><parameter name=\"accountName\" value=\"default\"/>"
                + "<parameter name=\"password\" value=\"" + password + "\"/></group></group></parameters>";
        return Map.of("name", "ch1", "sourceType", "clickhouse", "sourceCategory", "DATABASE", "xmlConfiguration", xml,
                "group", Map.of("id", "003001"));
    }

    @Test
    @Order(1)
    void aSourceIsCreatedListedShownUpdatedAndTested() throws Exception {
        // The source is created with an empty password for the default account.
        id = app.call("POST", "/dbSource", source("")).get("id").asText();
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("ch1"));
        ObjectNode detail = (ObjectNode) app.call("GET", "/dbSource/" + id, null);
        // The detail from GET is sent back whole with only note changed, then read again to check
        // that the update was kept.
        detail.put("note", "ClickHouse 18.16 here");
        app.call("PUT", "/dbSource/" + id, detail);
        assertEquals("ClickHouse 18.16 here", app.call("GET", "/dbSource/" + id, null).get("note").asText());
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    @Order(2)
    void aWrongPasswordFailsWithTheServersMessage() throws Exception {
        // This status call takes the whole description in its body rather than an id in the path;
        // the server's own Wrong password text must reach the response.
        HttpResponse<String> response = app.send("POST", "/dbSource/status", JSON.writeValueAsString(source("wrong")));
        assertNotEquals(200, response.statusCode());
        assertTrue(response.body().contains("Wrong password"), response.body());
    }

    @Test
    @Order(3)
    void theTypeIsInTheCatalogueWithItsLogo() throws Exception {
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("clickhouse"));
        // Only the logo's length is checked: more than 20 characters of text must come back.
        assertTrue(app.call("GET", "/dbSource/logo/clickhouse", null).get("logo").asText().length() > 20);
    }

    @Test
    @Order(4)
    void schemasAreListed() throws Exception {
        assertTrue(app.get("/" + id + "/schema/list?url=" + URLEncoder.encode("clickhouse://ch1", StandardCharsets.UTF_8))
                .body().contains("\"system\""));
    }

    @Test
    @Order(5)
    void theObjectTreesListTheTables() throws Exception {
        // The pattern ch_ narrows the table list, which must still include the URL of ch_a.
        assertTrue(app.call("GET", "/" + id + "/tableDefinition/list?pattern=ch_", null).findValuesAsText("url").contains(A));
        JsonNode remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=ch1&parentUri="
                + URLEncoder.encode("clickhouse://ch1/Tables", StandardCharsets.UTF_8), null);
        assertTrue(remote.findValuesAsText("name").contains("ch_a"));
    }

    @Test
    @Order(5)
    void aViewsQueryIsShownWhateverItsName() throws Exception {
        try (Statement statement = db.createStatement()) {
            // drop table also removes a view of that name left from an earlier run.
            statement.execute("drop table if exists default.ch_CASES");
            statement.execute("create view default.ch_CASES as select id from default.ch_a");
        }
        // The mixed-case name ch_CASES is used as is, both in the URL and as the key of the
        // answer.
        JsonNode view = app.call("GET", "/" + id + "/view?url="
                + URLEncoder.encode("clickhouse://ch1/Views/ch_CASES", StandardCharsets.UTF_8), null);
        // The text returned differs from the lowercase create statement, so the comparison is
        // against the query as the program returns it.
        assertEquals("SELECT id FROM default.ch_a", view.get("ch_CASES").asText());
        try (Statement statement = db.createStatement()) {
            statement.execute("drop table default.ch_CASES");
        }
    }

    @Test
    @Order(6)
    void tablesAndTheSourceAreDropped() throws Exception {
        // The table is removed before the source, since the table is reached through the source
        // id.
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + URLEncoder.encode(A, StandardCharsets.UTF_8), null);
        assertTrue(!app.call("GET", "/" + id + "/tableDefinition/list?pattern=ch_", null).findValuesAsText("url").contains(A));
        app.call("DELETE", "/dbSource/" + id, null);
        assertTrue(!app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("ch1"));
    }
}
