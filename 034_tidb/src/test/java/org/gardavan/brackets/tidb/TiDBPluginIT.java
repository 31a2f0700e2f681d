/*
 * End-to-end checks of a TiDB source run against MariaDB: a started program with the plugin
 * installed takes REST calls, and a direct JDBC login seeds rows and reads information_schema to
 * confirm the effects. The tests run in @Order sequence and share the source id from the first
 * test and the tables ti_a and ti_b built by later ones. The two tests at order 7 have no set
 * order between them, so each removes the indexes it adds.
 */
package org.gardavan.brackets.tidb;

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

/** The 034 plugin zip installed into the packaged program, every database job driven over HTTP against MariaDB,
 * which takes TiDB's SQL (the plugin has no schema creation). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TiDBPluginIT {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String A = "tidb://ti1/Tables/ti_a", B = "tidb://ti1/Tables/ti_b", V = "tidb://ti1/Views/ti_v";
    static BracketsRunner app;
    /**
     * A direct login as root with an empty password, used to seed data and to check results
     * outside the program.
     */
    static Connection db;
    /**
     * Set by the first test and used in every later path.
     */
    static String id;

    @BeforeAll
    static void install() throws Exception {
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
        // ti_b is dropped before ti_a because it may still hold a foreign key into ti_a, and
        // MariaDB refuses to drop a table that is still referenced.
        sql("drop view if exists ti_v", "drop table if exists ti_b", "drop table if exists ti_a");
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        db.close();
    }

    /**
     * Runs the statements in turn; the first failure stops the rest and reaches the test.
     */
    static void sql(String... statements) throws Exception {
        try (Statement statement = db.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Returns the first column of every row as text, or an empty list when nothing matches.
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
     * Only the password varies, so the same body serves the working login (empty) and the failing
     * one.
     */
    static Map<String, Object> source(String password) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"url\" value=\"jdbc:mysql://%s:%p/%d\"/>"
                + "<parameter name=\"driver\" value=\"com.mysql.cj.jdbc.Driver\"/>"
                + "<parameter name=\"address\" value=\"localhost\"/><parameter name=\"port\" value=\"3306\"/>"
                + "<parameter name=\"dbName\" value=\"test\"/><parameter name=\"accountName\" value=\"root\"/>"
                + "<parameter name=\"password\" value=\"" + password + "\"/></group></group></parameters>";
        return Map.of("name", "ti1", "sourceType", "tidb", "sourceCategory", "DATABASE", "xmlConfiguration", xml,
                "group", Map.of("id", "003001"));
    }

    static Map<String, Object> column(String name, String type, int precision, boolean nullable) {
        return Map.of("name", name, "type", type, "precision", precision, "scale", 0, "nullable", nullable);
    }

    /** The table's description as the program gives it, named as a client sends it back. */
    static ObjectNode describe(String url, String table) throws Exception {
        ObjectNode description = (ObjectNode) app.call("GET", "/" + id + "/describe?url=" + q(url), null);
        ((ObjectNode) description.get("columnSetMetadata")).put("name", table);
        return description;
    }

    @Test
    @Order(1)
    void aSourceIsCreatedListedShownUpdatedAndTested() throws Exception {
        // An empty password matches the direct login; the returned id is kept for all later tests.
        id = app.call("POST", "/dbSource", source("")).get("id").asText();
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("ti1"));
        ObjectNode detail = (ObjectNode) app.call("GET", "/dbSource/" + id, null);
        detail.put("note", "MariaDB here");
        app.call("PUT", "/dbSource/" + id, detail);
        assertEquals("MariaDB here", app.call("GET", "/dbSource/" + id, null).get("note").asText());
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    @Order(2)
    void aWrongPasswordFailsWithTheServersMessage() throws Exception {
        // A wrong password has to come back as a failure carrying MariaDB's "Access denied" text.
        HttpResponse<String> response = app.send("POST", "/dbSource/status", JSON.writeValueAsString(source("wrong")));
        assertNotEquals(200, response.statusCode());
        assertTrue(response.body().contains("Access denied"), response.body());
    }

    @Test
    @Order(3)
    void theTypeIsInTheCatalogueWithItsLogo() throws Exception {
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("tidb"));
        // Only checks that a logo string of more than 20 characters is returned.
        assertTrue(app.call("GET", "/dbSource/logo/tidb", null).get("logo").asText().length() > 20);
    }

    @Test
    @Order(4)
    void schemasAreListed() throws Exception {
        // The test database must appear as a quoted JSON string.
        assertTrue(app.get("/" + id + "/schema/list?url=" + q("tidb://ti1")).body().contains("\"test\""));
    }

    @Test
    @Order(5)
    void tablesAreCreatedWithKeysIndexesAndForeignKeys() throws Exception {
        // MariaDB indexes take a type such as normal plus a method such as btree.
        app.call("POST", "/" + id + "/tableDefinition?url=" + q(A), Map.of(
                "columnSetMetadata", Map.of("name", "ti_a", "columns", List.of(column("id", "int", 0, false),
                        column("name", "varchar", 50, true), column("old", "varchar", 10, true))),
                "primaryKey", Map.of("columnNames", List.of("id")),
                "index", List.of(Map.of("name", "idx_name", "type", "normal", "method", "btree", "field", List.of("name")))));
        // ti_b has no primary key here; aid references ti_a.id in database test with cascading
        // deletes.
        JsonNode b = app.call("POST", "/" + id + "/tableDefinition?url=" + q(B), Map.of(
                "columnSetMetadata", Map.of("name", "ti_b", "columns", List.of(column("id", "int", 0, false),
                        column("aid", "int", 0, true))),
                "foreignKey", List.of(Map.of("column", List.of("aid"), "foreignDb", "test", "foreignTable", "ti_a",
                        "foreignTableColumn", List.of("id"), "onDelete", "cascade"))));
        assertEquals("ti_a", b.get("foreignKey").get(0).get("foreignTable").asText());
        JsonNode a = app.call("GET", "/" + id + "/describe?url=" + q(A), null);
        // Columns come back in table order, which a later test relies on when it removes the third
        // one by position.
        assertEquals("[id, name, old]", a.get("columnSetMetadata").get("columns").findValuesAsText("name").toString());
        assertEquals("[\"id\"]", a.get("primaryKey").get("columnNames").toString());
        assertEquals("idx_name", a.get("index").get(0).get("name").asText());
    }

    @Test
    @Order(6)
    void theObjectTreeListsTheTablesThatMatch() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list?pattern=ti_", null);
        assertTrue(tree.findValuesAsText("url").containsAll(List.of(A, B)), tree.toString());
        JsonNode remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=ti1", null);
        // The remote root lists exactly Tables and Views in that order, with no schema level.
        assertEquals("[Tables, Views]", remote.findValuesAsText("name").toString());
        remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=ti1&parentUri=" + q("tidb://ti1/Tables"), null);
        assertTrue(remote.findValuesAsText("name").containsAll(List.of("ti_a", "ti_b")));
    }

    @Test
    @Order(7)
    void indexesAreListedAddedAndDropped() throws Exception {
        app.call("POST", "/" + id + "/dataIndex?url=" + q(A), Map.of("name", "uq_old", "type", "unique", "method", "btree",
                "field", List.of("old")));
        JsonNode indexes = app.call("GET", "/" + id + "/dataIndex?url=" + q(A), null);
        // The match is on serialized text, so the field order in the response is part of the
        // check.
        assertTrue(indexes.toString().contains("{\"name\":\"uq_old\",\"type\":\"unique\",\"method\":\"btree\",\"field\":[\"old\"]"),
                indexes.toString());
        app.call("DELETE", "/" + id + "/dataIndex?indexName=uq_old&url=" + q(A), null);
        // After the drop only idx_name is listed; the primary-key index does not appear in this
        // listing.
        assertEquals(List.of("idx_name"), app.call("GET", "/" + id + "/dataIndex?url=" + q(A), null).findValuesAsText("name"));
    }

    @Test
    @Order(7)
    void indexesWithoutAMethodAreAdded() throws Exception {
        // A fulltext index and a normal one are both sent without a method and must still be
        // created.
        app.call("POST", "/" + id + "/dataIndex?url=" + q(A), Map.of("name", "ft_name", "type", "fulltext",
                "field", List.of("name")));
        app.call("POST", "/" + id + "/dataIndex?url=" + q(A), Map.of("name", "idx_old", "type", "normal",
                "field", List.of("old")));
        // Checked in information_schema.statistics, limited to these two names and sorted, so
        // ft_name precedes idx_old.
        assertEquals(List.of("ft_name", "idx_old"), rows("select index_name from information_schema.statistics "
                + "where table_name='ti_a' and index_name in ('ft_name', 'idx_old') order by 1"));
        // Both are dropped so that later tests see only idx_name.
        app.call("DELETE", "/" + id + "/dataIndex?indexName=ft_name&url=" + q(A), null);
        app.call("DELETE", "/" + id + "/dataIndex?indexName=idx_old&url=" + q(A), null);
    }

    @Test
    @Order(8)
    void thePrimaryKeyIsShown() throws Exception {
        assertEquals("[\"id\"]", app.call("GET", "/" + id + "/primaryKey?url=" + q(A), null).get("columnNames").toString());
    }

    @Test
    @Order(9)
    void foreignKeysAreListedDroppedAndAdded() throws Exception {
        // The name is read back because the program generates it.
        String name = app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).get(0).get("name").asText();
        app.call("DELETE", "/" + id + "/foreignKey?url=" + q(B), Map.of("name", name));
        assertEquals(0, app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).size());
        app.call("POST", "/" + id + "/foreignKey?url=" + q(B), Map.of("column", List.of("aid"), "foreignDb", "test",
                "foreignTable", "ti_a", "foreignTableColumn", List.of("id"), "onDelete", "set null"));
        assertEquals("set null", app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).get(0).get("onDelete").asText());
    }

    @Test
    @Order(10)
    void aPutOfTheDescriptionAltersColumnsIndexesAndKeys() throws Exception {
        ObjectNode b = describe(B, "ti_b");
        // An empty foreignKey array drops ti_b's key before ti_a's key changes; it is restored at
        // the end of this test.
        b.putArray("foreignKey");
        app.call("PUT", "/" + id + "/describe?url=" + q(B), b);
        assertEquals(0, app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).size());

        ObjectNode a = describe(A, "ti_a");
        ArrayNode columns = (ArrayNode) a.get("columnSetMetadata").get("columns");
        // Position 2 is old and position 1 is name, given the order id, name, old; name grows from
        // 50 to 80.
        columns.remove(2);
        ((ObjectNode) columns.get(1)).put("precision", 80);
        columns.add(JSON.valueToTree(column("c1", "int", 0, true)));
        // Replacing the index list drops idx_name and leaves idx_c1 as the only index besides the
        // key, which becomes (id, name).
        a.set("index", JSON.valueToTree(List.of(Map.of("name", "idx_c1", "type", "normal", "method", "btree",
                "field", List.of("c1")))));
        a.set("primaryKey", JSON.valueToTree(Map.of("columnNames", List.of("id", "name"))));
        app.call("PUT", "/" + id + "/describe?url=" + q(A), a);
        assertEquals(List.of("id", "name", "c1"),
                rows("select column_name from information_schema.columns where table_name='ti_a' order by ordinal_position"));
        assertEquals(List.of("80"), rows("select character_maximum_length from information_schema.columns "
                + "where table_name='ti_a' and column_name='name'"));
        // Each row is index:column. As the expected order shows, sorting here ignores case, so
        // "idx_c1:c1" comes before "PRIMARY:id" because i precedes p.
        assertEquals(List.of("idx_c1:c1", "PRIMARY:id", "PRIMARY:name"), rows("select concat(index_name, ':', column_name) "
                + "from information_schema.statistics where table_name='ti_a' order by 1"));

        b = describe(B, "ti_b");
        b.set("foreignKey", JSON.valueToTree(List.of(Map.of("column", List.of("aid"), "foreignDb", "test",
                "foreignTable", "ti_a", "foreignTableColumn", List.of("id"), "onDelete", "cascade"))));
        // PUTting ti_b's description with the key restored re-creates the reference to ti_a, which
        // key_column_usage then shows.
        app.call("PUT", "/" + id + "/describe?url=" + q(B), b);
        assertEquals(List.of("ti_a"), rows("select referenced_table_name from information_schema.key_column_usage "
                + "where table_name='ti_b' and referenced_table_name is not null"));
    }

    @Test
    @Order(11)
    void viewsAreCreatedReadUpdatedExportedAndDropped() throws Exception {
        // Only id and name are given because both now form the key; c1 stays null.
        sql("insert into ti_a (id, name) values (1, 'one')");
        app.call("POST", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select id, name from test.ti_a"), null);
        // MariaDB stores the view text with backquoted names such as `name`.
        assertTrue(app.call("GET", "/" + id + "/view?url=" + q(V), null).get("ti_v").asText().contains("`name`"));
        app.call("PUT", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select name from test.ti_a"), null);
        assertTrue(!app.call("GET", "/" + id + "/view?url=" + q(V), null).get("ti_v").asText().contains("`id`"));
        assertTrue(app.call("GET", "/" + id + "/view/data?url=" + q(V), null).toString().contains("\"one\""));
        // The export is a header line and then one line per row, each ending in a newline:
        // "name\none\n" for the single row inserted above.
        assertEquals("name\none\n", new String(app.download("/" + id + "/view/export?url=" + q(V)).body(),
                StandardCharsets.UTF_8));
        app.call("DELETE", "/" + id + "/view?url=" + q(V), null);
        assertEquals(List.of(), rows("select table_name from information_schema.views where table_name='ti_v'"));
    }

    @Test
    @Order(12)
    void tablesAndTheSourceAreDropped() throws Exception {
        // ti_b goes first because it references ti_a again after the description test.
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(B), null);
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(A), null);
        // In LIKE, '_' matches any one character, so this catches every table whose name is "ti"
        // followed by at least one more character.
        assertEquals(List.of(), rows("show tables like 'ti_%'"));
        app.call("DELETE", "/dbSource/" + id, null);
        assertTrue(!app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("ti1"));
    }
}
