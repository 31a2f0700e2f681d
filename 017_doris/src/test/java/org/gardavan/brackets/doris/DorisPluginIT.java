/*
 * Drives the installed plugin through the program's HTTP endpoints while a direct JDBC connection
 * to the local MySQL-protocol server prepares tables and checks the results in information_schema.
 * install rebuilds do_a from nothing, then starts the program and installs the plugin. The order-1
 * test creates the source and keeps its id in a static field that every later request path uses.
 * @Order matters because the tests share one database: order 10 removes old and adds c1, which the
 * order-11 column test expects to find. Order 12 drops the table and the source.
 */
package org.gardavan.brackets.doris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** The 017 plugin zip installed into the packaged program, driven over HTTP against MariaDB for the jobs whose SQL
 * MariaDB takes (Doris's CREATE TABLE and BITMAP indexes it does not: those tables are made here). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DorisPluginIT {
    /**
     * Used both to serialize raw request bodies for app.send and to turn column maps into JSON
     * nodes.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final String A = "doris://do1/Tables/do_a", V = "doris://do1/Views/do_v";
    static BracketsRunner app;
    static Connection db;
    /**
     * Set by the order-1 test, so a test run on its own builds paths containing null.
     */
    static String id;

    @BeforeAll
    static void install() throws Exception {
        // Root with an empty password, the same login that source("") hands to the program.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
        // Views are dropped before tables so reruns start clean after an aborted run; the primary
        // key and idx_name created here are two of the three indexes order 7 expects.
        sql("drop view if exists do_v", "drop view if exists do_CASES", "drop table if exists do_b", "drop table if exists do_a",
                "create table do_a (id int not null primary key, name varchar(50), old varchar(10), index idx_name (name))");
        app = BracketsRunner.start();
        // The plugin must install with 200 before any test can address a doris source.
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        db.close();
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and skips the rest.
     */
    static void sql(String... statements) throws Exception {
        try (Statement statement = db.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Returns the first column of each row as text, in result order; an empty list is how tests
     * assert that something is gone.
     */
    static List<String> rows(String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * The url parameter keeps its placeholders next to separate address, port and dbName
     * parameters; the password goes into the XML unescaped, so any value passed here must be
     * XML-safe.
     */
    static Map<String, Object> source(String password) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"url\" value=\"jdbc:mysql://%s:%p/%d\"/>"
                + "<parameter name=\"driver\" value=\"com.mysql.cj.jdbc.Driver\"/>"
                + "<parameter name=\"address\" value=\"localhost\"/><parameter name=\"port\" value=\"3306\"/>"
                + "<parameter name=\"dbName\" value=\"test\"/><parameter name=\"accountName\" value=\"root\"/>"
                + "<parameter name=\"password\" value=\"" + password + "\"/></group></group></parameters>";
        return Map.of("name", "do1", "sourceType", "doris", "sourceCategory", "DATABASE", "xmlConfiguration", xml,
                "group", Map.of("id", "003001"));
    }

    /**
     * Builds one entry shaped like those in columnSetMetadata.columns; scale is always 0.
     */
    static Map<String, Object> column(String name, String type, int precision, boolean nullable) {
        return Map.of("name", name, "type", type, "precision", precision, "scale", 0, "nullable", nullable);
    }

    /** The table's description as the program gives it, named as a client sends it back. */
    static ObjectNode describe(String url, String table) throws Exception {
        // The cast assumes the describe response is a JSON object; renaming columnSetMetadata
        // makes the node ready to PUT back.
        ObjectNode description = (ObjectNode) app.call("GET", "/" + id + "/describe?url=" + q(url), null);
        ((ObjectNode) description.get("columnSetMetadata")).put("name", table);
        return description;
    }

    @Test
    @Order(1)
    void aSourceIsCreatedListedShownUpdatedAndTested() throws Exception {
        // The id captured here is the source every later test works on.
        id = app.call("POST", "/dbSource", source("")).get("id").asText();
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("do1"));
        ObjectNode detail = (ObjectNode) app.call("GET", "/dbSource/" + id, null);
        // The note round-trip shows that a PUT of the fetched detail stores edited fields.
        detail.put("note", "MariaDB here");
        app.call("PUT", "/dbSource/" + id, detail);
        assertEquals("MariaDB here", app.call("GET", "/dbSource/" + id, null).get("note").asText());
        // Tests the saved source by id, so the stored settings are what connect.
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    @Order(2)
    void aWrongPasswordFailsWithTheServersMessage() throws Exception {
        // Posts unsaved settings; the server's login rejection must reach the response body
        // unchanged.
        HttpResponse<String> response = app.send("POST", "/dbSource/status", JSON.writeValueAsString(source("wrong")));
        assertNotEquals(200, response.statusCode());
        assertTrue(response.body().contains("Access denied"), response.body());
    }

    @Test
    @Order(3)
    void theTypeIsInTheCatalogueWithItsLogo() throws Exception {
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("doris"));
        // Only checks that the logo value is more than a trivial string.
        assertTrue(app.call("GET", "/dbSource/logo/doris", null).get("logo").asText().length() > 20);
    }

    @Test
    @Order(4)
    void schemasAreListed() throws Exception {
        // The schema list must include the source's dbName, test.
        assertTrue(app.get("/" + id + "/schema/list?url=" + q("doris://do1")).body().contains("\"test\""));
    }

    @Test
    @Order(5)
    void theObjectTreeHoldsOnlyTheSourcesDatabase() throws Exception {
        List<String> urls = app.call("GET", "/" + id + "/tableDefinition/list", null).findValuesAsText("url");
        // The tree lists tables of the source's own database and no entry named after a database.
        assertTrue(urls.contains(A) && !urls.contains("doris://do1/Tables/db"), urls.toString());
    }

    @Test
    @Order(6)
    void theObjectTreeListsTheTablesThatMatch() throws Exception {
        // The pattern do_ filters the tree by name, which must still keep do_a.
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list?pattern=do_", null);
        assertTrue(tree.findValuesAsText("url").contains(A), tree.toString());
        JsonNode remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=do1", null);
        // Top-level remote objects are exactly Tables then Views, in that order.
        assertEquals("[Tables, Views]", remote.findValuesAsText("name").toString());
        remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=do1&parentUri=" + q("doris://do1/Tables"), null);
        assertTrue(remote.findValuesAsText("name").contains("do_a"));
    }

    @Test
    @Order(7)
    void indexesAreListedAndDropped() throws Exception {
        // uq_old is a plain index despite its name; with PRIMARY and idx_name there are three,
        // sorted so response order doesn't matter (uppercase sorts before lowercase, giving
        // PRIMARY, idx_name, uq_old).
        sql("create index uq_old on do_a (old)");
        assertEquals(List.of("PRIMARY", "idx_name", "uq_old"),
                app.call("GET", "/" + id + "/dataIndex?url=" + q(A), null).findValues("name").stream().map(JsonNode::asText).sorted().toList());
        // The index is dropped by name and the table URL, then confirmed absent from
        // information_schema.
        app.call("DELETE", "/" + id + "/dataIndex?indexName=uq_old&url=" + q(A), null);
        assertEquals(List.of(), rows("select index_name from information_schema.statistics where index_name='uq_old'"));
    }

    @Test
    @Order(8)
    void theTablesKeyIsShown() throws Exception {
        assertEquals("[\"id\"]", app.call("GET", "/" + id + "/primaryKey?url=" + q(A), null).get("columnNames").toString());
    }

    @Test
    @Order(10)
    void aPutOfTheDescriptionAltersColumns() throws Exception {
        // Assumes describe lists columns in table order, so index 2 is old: removing it drops the
        // column, index 1 (name) widens to 80, and c1 is appended, all applied by one PUT.
        ObjectNode a = describe(A, "do_a");
        ArrayNode columns = (ArrayNode) a.get("columnSetMetadata").get("columns");
        columns.remove(2);
        ((ObjectNode) columns.get(1)).put("precision", 80);
        columns.add(JSON.valueToTree(column("c1", "varchar", 20, true)));
        app.call("PUT", "/" + id + "/describe?url=" + q(A), a);
        assertEquals(List.of("id", "name", "c1"),
                rows("select column_name from information_schema.columns where table_name='do_a' order by ordinal_position"));
        assertEquals(List.of("80"), rows("select character_maximum_length from information_schema.columns "
                + "where table_name='do_a' and column_name='name'"));
    }

    @Test
    @Order(11)
    void viewsAreCreatedReadUpdatedExportedAndDropped() throws Exception {
        // A row is needed so the view's data and export have content to show.
        sql("insert into do_a (id, name) values (1, 'one')");
        // Creates the view from query parameters; the GET returns an object keyed by the view name
        // whose definition text uses backquoted column names.
        app.call("POST", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select id, name from test.do_a"), null);
        assertTrue(app.call("GET", "/" + id + "/view?url=" + q(V), null).get("do_v").asText().contains("`name`"));
        // Replacing the query must drop `id` from the stored definition.
        app.call("PUT", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select name from test.do_a"), null);
        assertTrue(!app.call("GET", "/" + id + "/view?url=" + q(V), null).get("do_v").asText().contains("`id`"));
        assertTrue(app.call("GET", "/" + id + "/view/data?url=" + q(V), null).toString().contains("\"one\""));
        // Export text is a header line then one line per row, each ending in a newline: name, then
        // one.
        assertEquals("name\none\n", new String(app.download("/" + id + "/view/export?url=" + q(V)).body(),
                StandardCharsets.UTF_8));
        app.call("DELETE", "/" + id + "/view?url=" + q(V), null);
        // Dropping the view leaves no row for it in information_schema.views.
        assertEquals(List.of(), rows("select table_name from information_schema.views where table_name='do_v'"));
    }

    @Test
    @Order(11)
    void aColumnWithoutADefaultIsAddedWhateverItsType() throws Exception {
        // Adds a nullable int column with precision 0 and no default; the expected list shows it
        // appended after c1 from order 10.
        ObjectNode a = describe(A, "do_a");
        ((ArrayNode) a.get("columnSetMetadata").get("columns")).add(JSON.valueToTree(column("c2", "int", 0, true)));
        app.call("PUT", "/" + id + "/describe?url=" + q(A), a);
        assertEquals(List.of("id", "name", "c1", "c2"),
                rows("select column_name from information_schema.columns where table_name='do_a' order by ordinal_position"));
    }

    @Test
    @Order(11)
    void aViewsQueryIsShownWhateverItsName() throws Exception {
        // The mixed-case name checks that the definition is found and keyed by the exact name;
        // install drops it too in case a run stopped midway.
        String view = "doris://do1/Views/do_CASES";
        app.call("POST", "/" + id + "/view?url=" + q(view) + "&sql=" + q("select id from test.do_a"), null);
        String text = app.call("GET", "/" + id + "/view?url=" + q(view), null).get("do_CASES").asText();
        assertTrue(text.startsWith("select "), text);
        app.call("DELETE", "/" + id + "/view?url=" + q(view), null);
    }

    @Test
    @Order(12)
    void tablesAndTheSourceAreDropped() throws Exception {
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(A), null);
        // In LIKE the underscore matches any one character, so this finds any leftover table
        // starting with do plus one character.
        assertEquals(List.of(), rows("show tables like 'do_%'"));
        app.call("DELETE", "/dbSource/" + id, null);
        // After deletion the source name must vanish from the list.
        assertTrue(!app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("do1"));
    }
}
