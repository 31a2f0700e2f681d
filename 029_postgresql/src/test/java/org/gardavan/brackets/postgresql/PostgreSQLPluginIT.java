/*
 * End-to-end checks of a PostgreSQL source: a started program with the plugin installed takes REST
 * calls, and a separate JDBC connection to the same database seeds rows and reads the system
 * catalogues to confirm what those calls changed. The tests run in @Order sequence and share
 * static state, namely the source id saved by the first test and the tables po_a and po_b that
 * later tests alter and the last test drops. The three tests at order 11 have no set order among
 * themselves, so each creates and removes the objects it needs.
 */
package org.gardavan.brackets.postgresql;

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

/** The 029 plugin zip installed into the packaged program, every database job driven over HTTP against PostgreSQL. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PostgreSQLPluginIT {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String A = "postgresql://pg1/public/Tables/po_a", B = "postgresql://pg1/public/Tables/po_b",
            V = "postgresql://pg1/public/Views/po_v";
    /**
     * Started once in install and closed in stop; every test talks to this one running program.
     */
    static BracketsRunner app;
    /**
     * A direct login as postgres, used to seed data and to check results outside the program.
     */
    static Connection db;
    /**
     * Set by the first test; every later test builds its paths from it, so a later test run alone
     * has no source to address.
     */
    static String id;

    @BeforeAll
    static void install() throws Exception {
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
        // Leftovers from an earlier run are removed first. Views go before their tables, and both
        // tables drop with cascade because, depending on where a run stopped, either may hold a
        // foreign key into the other.
        sql("drop view if exists po_v", "drop view if exists po_w", "drop table if exists po_b cascade", "drop table if exists po_a cascade", "drop table if exists po_c",
                "drop schema if exists po_s");
        app = BracketsRunner.start();
        // A failed plugin install aborts the whole class before any test runs.
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        db.close();
    }

    /**
     * Runs the statements in turn on one Statement; the first one that throws stops the rest and
     * the exception reaches the test.
     */
    static void sql(String... statements) throws Exception {
        try (Statement statement = db.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Returns the first column of every row as text, in the query's row order, or an empty list
     * when nothing matches.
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
     * Builds the body used to register or test a source. Only the account name varies, so the same
     * shape serves both the working login and the unknown one. The url parameter holds markers,
     * while host, port and database come as separate parameters, and the password is empty.
     */
    static Map<String, Object> source(String user) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"url\" value=\"jdbc:postgresql://%s:%p/%d\"/>"
                + "<parameter name=\"driver\" value=\"org.postgresql.Driver\"/>"
                + "<parameter name=\"address\" value=\"localhost\"/><parameter name=\"port\" value=\"5432\"/>"
                + "<parameter name=\"dbName\" value=\"test\"/><parameter name=\"accountName\" value=\"" + user + "\"/>"
                + "<parameter name=\"password\" value=\"\"/></group></group></parameters>";
        return Map.of("name", "pg1", "sourceType", "postgresql", "sourceCategory", "DATABASE", "xmlConfiguration", xml,
                "group", Map.of("id", "003001"));
    }

    /**
     * Scale is always 0, and precision 0 is passed for types that take none, such as int4.
     */
    static Map<String, Object> column(String name, String type, int precision, boolean nullable) {
        return Map.of("name", name, "type", type, "precision", precision, "scale", 0, "nullable", nullable);
    }

    /** The table's description as the program gives it, named as a client sends it back. */
    static ObjectNode describe(String url, String table) throws Exception {
        // The cast assumes the describe response is a JSON object; the node is mutable, so callers
        // can edit it and PUT it back.
        ObjectNode description = (ObjectNode) app.call("GET", "/" + id + "/describe?url=" + q(url), null);
        ((ObjectNode) description.get("columnSetMetadata")).put("name", table);
        return description;
    }

    @Test
    @Order(1)
    void aSourceIsCreatedListedShownUpdatedAndTested() throws Exception {
        // The returned id goes into the shared field for all later tests.
        id = app.call("POST", "/dbSource", source("postgres")).get("id").asText();
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("pg1"));
        ObjectNode detail = (ObjectNode) app.call("GET", "/dbSource/" + id, null);
        detail.put("note", "PostgreSQL here");
        // The whole detail object is sent back with only the note changed, then read again to
        // confirm that it was stored.
        app.call("PUT", "/dbSource/" + id, detail);
        assertEquals("PostgreSQL here", app.call("GET", "/dbSource/" + id, null).get("note").asText());
        // Tests the stored source by its id; the response is not inspected.
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    @Order(2)
    void anUnknownUserFailsWithTheServersMessage() throws Exception {
        // Unlike the stored-source check, this posts a full source body that is never saved,
        // logging in as a role the server does not have.
        HttpResponse<String> response = app.send("POST", "/dbSource/status", JSON.writeValueAsString(source("nobody")));
        assertNotEquals(200, response.statusCode());
        // The server's own error text must reach the client, so the body has to name the role and
        // say that it does not exist.
        assertTrue(response.body().contains("nobody") && response.body().contains("does not exist"), response.body());
    }

    @Test
    @Order(3)
    void theTypeIsInTheCatalogueWithItsLogo() throws Exception {
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("postgresql"));
        // Only checks that a logo string of more than 20 characters comes back, not what it holds.
        assertTrue(app.call("GET", "/dbSource/logo/postgresql", null).get("logo").asText().length() > 20);
    }

    @Test
    @Order(4)
    void schemasAreCreatedListedAndDropped() throws Exception {
        // The body is an empty JSON object; the schema to create is named only by the url.
        app.call("POST", "/" + id + "/schema?url=" + q("postgresql://pg1/po_s"), Map.of());
        assertTrue(app.get("/" + id + "/schema/list?url=" + q("postgresql://pg1")).body().contains("po_s"));
        assertTrue(app.get("/" + id + "/query/schema/list?url=" + q("postgresql://pg1")).body().contains("po_s"));
        app.call("DELETE", "/" + id + "/schema?url=" + q("postgresql://pg1/po_s"), null);
        // Deletion is confirmed in pg_namespace directly rather than through the program.
        assertTrue(!rows("select nspname from pg_namespace").contains("po_s"));
    }

    @Test
    @Order(5)
    void tablesAreCreatedWithKeysIndexesAndForeignKeys() throws Exception {
        // po_a gets an int4 key, a 50-character name with a btree index, and a 10-character column
        // old that a later test removes; the empty method string is sent as given.
        app.call("POST", "/" + id + "/tableDefinition?url=" + q(A), Map.of(
                "columnSetMetadata", Map.of("name", "po_a", "columns", List.of(column("id", "int4", 0, false),
                        column("name", "varchar", 50, true), column("old", "varchar", 10, true))),
                "primaryKey", Map.of("columnNames", List.of("id")),
                "index", List.of(Map.of("name", "idx_name", "type", "btree", "method", "", "field", List.of("name")))));
        // po_b gets its own key and a nullable aid referencing po_a.id with cascading deletes, so
        // po_a has to exist first.
        JsonNode b = app.call("POST", "/" + id + "/tableDefinition?url=" + q(B), Map.of(
                "columnSetMetadata", Map.of("name", "po_b", "columns", List.of(column("id", "int4", 0, false),
                        column("aid", "int4", 0, true))),
                "primaryKey", Map.of("columnNames", List.of("id")),
                "foreignKey", List.of(Map.of("column", List.of("aid"), "foreignDb", "public", "foreignTable", "po_a",
                        "foreignTableColumn", List.of("id"), "onDelete", "cascade"))));
        assertEquals("po_a", b.get("foreignKey").get(0).get("foreignTable").asText());
        JsonNode a = app.call("GET", "/" + id + "/describe?url=" + q(A), null);
        // Columns come back in table order (id, name, old), and a later test relies on that when
        // it removes the third column by position.
        assertEquals("[id, name, old]", a.get("columnSetMetadata").get("columns").findValuesAsText("name").toString());
        assertEquals("[\"id\"]", a.get("primaryKey").get("columnNames").toString());
        assertEquals("idx_name", a.get("index").get(0).get("name").asText());
    }

    @Test
    @Order(6)
    void theObjectTreeListsTheTablesThatMatch() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list?pattern=po_", null);
        assertTrue(tree.findValuesAsText("url").containsAll(List.of(A, B)), tree.toString());
        // Without parentUri the remote listing starts at the schema level; with the Tables folder
        // as parent it lists the tables.
        JsonNode remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=pg1", null);
        assertTrue(remote.findValuesAsText("name").contains("public"));
        remote = app.call("GET", "/dataSource/configuration/objects?datasourceName=pg1&parentUri="
                + q("postgresql://pg1/public/Tables"), null);
        assertTrue(remote.findValuesAsText("name").containsAll(List.of("po_a", "po_b")));
    }

    @Test
    @Order(7)
    void indexesAreListedAddedAndDropped() throws Exception {
        // A hash index sent with an empty method string.
        app.call("POST", "/" + id + "/dataIndex?url=" + q(A), Map.of("name", "uq_old", "type", "hash", "method", "",
                "field", List.of("old")));
        JsonNode indexes = app.call("GET", "/" + id + "/dataIndex?url=" + q(A), null);
        // The match is on serialized text, so the order of name, type, method and field in the
        // response is part of the check.
        assertTrue(indexes.toString().contains("{\"name\":\"uq_old\",\"type\":\"hash\",\"method\":\"\",\"field\":[\"old\"]"),
                indexes.toString());
        app.call("DELETE", "/" + id + "/dataIndex?indexName=uq_old&url=" + q(A), null);
        assertEquals(List.of("idx_name"), app.call("GET", "/" + id + "/dataIndex?url=" + q(A), null).findValuesAsText("name"));
    }

    @Test
    @Order(8)
    void thePrimaryKeyIsShown() throws Exception {
        assertEquals("[\"id\"]", app.call("GET", "/" + id + "/primaryKey?url=" + q(A), null).get("columnNames").toString());
    }

    @Test
    @Order(9)
    void foreignKeysAreListedDroppedAndAdded() throws Exception {
        // The constraint name is read back because the program generates it with a random part.
        String name = app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).get(0).get("name").asText();
        // The name of the key to drop travels in the DELETE body, not in the query string.
        app.call("DELETE", "/" + id + "/foreignKey?url=" + q(B), Map.of("name", name));
        assertEquals(0, app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).size());
        app.call("POST", "/" + id + "/foreignKey?url=" + q(B), Map.of("column", List.of("aid"), "foreignDb", "public",
                "foreignTable", "po_a", "foreignTableColumn", List.of("id"), "onDelete", "set null"));
        // The on-delete rule must round-trip exactly as written, lower case included.
        assertEquals("set null", app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).get(0).get("onDelete").asText());
    }

    @Test
    @Order(10)
    void aPutOfTheDescriptionAltersColumnsIndexesAndKeys() throws Exception {
        ObjectNode b = describe(B, "po_b");
        // An empty foreignKey array drops po_b's key. It is cleared first because it refers to
        // po_a's primary key, which PostgreSQL will not drop while a constraint depends on it, and
        // po_a's key changes below.
        b.putArray("foreignKey");
        app.call("PUT", "/" + id + "/describe?url=" + q(B), b);
        assertEquals(0, app.call("GET", "/" + id + "/foreignKey?url=" + q(B), null).size());

        ObjectNode a = describe(A, "po_a");
        ArrayNode columns = (ArrayNode) a.get("columnSetMetadata").get("columns");
        // Position 2 is old and position 1 is name, given the order id, name, old; name is widened
        // from 50 to 80.
        columns.remove(2);
        ((ObjectNode) columns.get(1)).put("precision", 80);
        columns.add(JSON.valueToTree(column("c1", "int4", 0, true)));
        // Replacing the whole index list leaves idx_c1 as the only index besides the key, so
        // idx_name is dropped.
        a.set("index", JSON.valueToTree(List.of(Map.of("name", "idx_c1", "type", "btree", "method", "",
                "field", List.of("c1")))));
        a.set("primaryKey", JSON.valueToTree(Map.of("columnNames", List.of("id", "name"))));
        // po_a now references po_b, the reverse direction of the key that was just removed.
        a.set("foreignKey", JSON.valueToTree(List.of(Map.of("column", List.of("c1"), "foreignDb", "public",
                "foreignTable", "po_b", "foreignTableColumn", List.of("id"), "onDelete", "cascade"))));
        app.call("PUT", "/" + id + "/describe?url=" + q(A), a);
        assertEquals(List.of("id", "name", "c1"),
                rows("select column_name from information_schema.columns where table_name='po_a' order by ordinal_position"));
        assertEquals(List.of("80"), rows("select character_maximum_length from information_schema.columns "
                + "where table_name='po_a' and column_name='name'"));
        // Sorted by name, idx_c1 comes before po_a_pkey, and idx_name no longer appears.
        assertEquals(List.of("idx_c1", "po_a_pkey"), rows("select indexname from pg_indexes where tablename='po_a' order by 1"));
        assertEquals(List.of("PRIMARY KEY (id, name)"), rows("select pg_get_constraintdef(oid) from pg_constraint "
                + "where conname='po_a_pkey'"));
        assertEquals(List.of("po_b"), rows("select confrelid::regclass::text from pg_constraint where contype='f' "
                + "and conrelid='po_a'::regclass"));
    }

    @Test
    @Order(11)
    void viewsAreCreatedReadUpdatedExportedAndDropped() throws Exception {
        // Only id and name are given, since both now form the key; c1 stays null.
        sql("insert into po_a (id, name) values (1, 'one')");
        app.call("POST", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select id, name from public.po_a"), null);
        // The view text comes back keyed by the view's name, and PostgreSQL stores the definition
        // with table-qualified columns such as po_a.name.
        assertTrue(app.call("GET", "/" + id + "/view?url=" + q(V), null).get("po_v").asText().contains("po_a.name"));
        app.call("PUT", "/" + id + "/view?url=" + q(V) + "&sql=" + q("select name from public.po_a"), null);
        assertTrue(!app.call("GET", "/" + id + "/view?url=" + q(V), null).get("po_v").asText().contains("po_a.id"));
        assertTrue(app.call("GET", "/" + id + "/view/data?url=" + q(V), null).toString().contains("\"one\""));
        // The export is a header line and then one line per row, each ending in a newline:
        // "name\none\n" for the single row inserted above.
        assertEquals("name\none\n", new String(app.download("/" + id + "/view/export?url=" + q(V)).body(),
                StandardCharsets.UTF_8));
        app.call("DELETE", "/" + id + "/view?url=" + q(V), null);
        assertEquals(List.of(), rows("select viewname from pg_views where viewname='po_v'"));
    }

    @Test
    @Order(11)
    void columnsAreAddedTogetherWithAnExpressionDefaultAndIndexedWithoutAType() throws Exception {
        String c = "postgresql://pg1/public/Tables/po_c";
        // po_c starts with one column and no key, and is independent of po_a and po_b.
        app.call("POST", "/" + id + "/tableDefinition?url=" + q(c), Map.of(
                "columnSetMetadata", Map.of("name", "po_c", "columns", List.of(column("id", "int4", 0, false)))));
        ObjectNode t = describe(c, "po_c");
        ArrayNode columns = (ArrayNode) t.get("columnSetMetadata").get("columns");
        columns.add(JSON.valueToTree(column("c1", "int4", 0, true)));
        // The default is an expression rather than a quoted literal, and the catalogue reports
        // current_date back as CURRENT_DATE.
        columns.add(((ObjectNode) JSON.valueToTree(column("day", "date", 0, true))).put("defaultValue", "current_date"));
        app.call("PUT", "/" + id + "/describe?url=" + q(c), t);
        assertEquals(List.of("id", "c1", "day"),
                rows("select column_name from information_schema.columns where table_name='po_c' order by ordinal_position"));
        assertEquals(List.of("CURRENT_DATE"), rows("select column_default from information_schema.columns "
                + "where table_name='po_c' and column_name='day'"));
        // The index is sent with neither type nor method and must still be created.
        app.call("POST", "/" + id + "/dataIndex?url=" + q(c), Map.of("name", "idx_po_c1", "field", List.of("c1")));
        assertEquals(List.of("idx_po_c1"), rows("select indexname from pg_indexes where tablename='po_c'"));
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(c), null);
    }

    @Test
    @Order(11)
    void aViewUpdateThatFailsKeepsTheView() throws Exception {
        String w = "postgresql://pg1/public/Views/po_w";
        app.call("POST", "/" + id + "/view?url=" + q(w) + "&sql=" + q("select 1 as one"), null);
        // The new text reads a table that does not exist, so the update has to fail.
        assertNotEquals(200, app.send("PUT", "/" + id + "/view?url=" + q(w) + "&sql=" + q("select one from po_none"), null)
                .statusCode());
        // The assertion requires a failed replacement to leave the earlier view in place.
        assertEquals(List.of("po_w"), rows("select viewname from pg_views where viewname='po_w'"));
        app.call("DELETE", "/" + id + "/view?url=" + q(w), null);
    }

    @Test
    @Order(12)
    void tablesAndTheSourceAreDropped() throws Exception {
        // po_a holds the foreign key into po_b, so it is dropped first and its reference goes with
        // it.
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(A), null);
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + q(B), null);
        // In LIKE, '_' matches any one character, so this catches every table whose name is "po"
        // followed by at least one more character.
        assertEquals(List.of(), rows("select tablename from pg_tables where tablename like 'po_%'"));
        app.call("DELETE", "/dbSource/" + id, null);
        assertTrue(!app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("pg1"));
    }
}
