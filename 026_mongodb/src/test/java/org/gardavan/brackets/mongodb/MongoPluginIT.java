package org.gardavan.brackets.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 026 plugin zip installed into the packaged program, its database jobs driven over HTTP against mongo-java-server. */
class MongoPluginIT {
    static MongoServer server;
    static MongoClient client;
    static MongoDatabase db;
    static BracketsRunner app;
    static String id;

    @BeforeAll
    static void install() throws Exception {
        server = new MongoServer(new MemoryBackend());
        // bind() with no arguments chooses the address; its port is read back for both the driver
        // and the source configuration.
        InetSocketAddress address = server.bind();
        client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
        db = client.getDatabase("shop");
        // Inserting the first document is what creates the "items" collection; the driver adds an
        // _id field, which the describe test then expects.
        db.getCollection("items").insertOne(new Document("name", "pen").append("qty", 3));
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
        // Unlike the Milvus source, dbName is given here, and it names the database whose
        // collections the tree and describe calls show.
        id = app.call("POST", "/dbSource", Map.of("name", "mongo1", "sourceType", "mongodb", "sourceCategory", "DATABASE",
                "group", Map.of("id", "003001"), "xmlConfiguration", "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
                        + "<group name=\"connectionSettings\"><parameter name=\"url\" value=\"\"/>"
                        + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"port\" value=\"" + address.getPort() + "\"/>"
                        + "<parameter name=\"dbName\" value=\"shop\"/></group></group></parameters>")).get("id").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        client.close();
        server.shutdown();
    }

    static String q(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    void theSourceIsListedAndItsConnectionTested() throws Exception {
        assertTrue(app.call("GET", "/dbSource/list", null).findValuesAsText("name").contains("mongo1"));
        // /dbSource/metadata is the catalogue of installed source types, so "mongodb" appears only
        // once the plugin is installed.
        assertTrue(app.call("GET", "/dbSource/metadata", null).findValuesAsText("name").contains("mongodb"));
        app.call("POST", "/dbSource/status/" + id, null);
    }

    @Test
    void theObjectTreeHoldsTheCollections() throws Exception {
        JsonNode tree = app.call("GET", "/" + id + "/tableDefinition/list", null);
        // The URL has no source-name part, only the database, the Tables folder and the
        // collection.
        assertTrue(tree.findValuesAsText("url").contains("mongodb://shop/Tables/items"), tree.toString());
    }

    @Test
    void aCollectionIsDescribedFromItsDocuments() throws Exception {
        JsonNode columns = app.call("GET", "/" + id + "/describe?url=" + q("mongodb://shop/Tables/items"), null)
                .get("columnSetMetadata").get("columns");
        // containsAll leaves the column order and any extra columns unchecked.
        assertTrue(columns.findValuesAsText("name").containsAll(List.of("_id", "name", "qty")), columns.toString());
    }

    @Test
    void aCollectionIsDescribedWhenItsFirstDocumentHoldsANull() throws Exception {
        // The first field holds null, and the others are a boolean, a date and a nested document.
        // The describe call must still yield one column per field, in document order after _id.
        db.getCollection("notes").insertOne(new Document("text", null).append("done", true).append("due", new java.util.Date())
                .append("owner", new Document("name", "ann")));
        JsonNode columns = app.call("GET", "/" + id + "/describe?url=" + q("mongodb://shop/Tables/notes"), null)
                .get("columnSetMetadata").get("columns");
        assertEquals(List.of("_id", "text", "done", "due", "owner"), columns.findValuesAsText("name"), columns.toString());
    }

    @Test
    void collectionsAreCreatedAndDropped() throws Exception {
        String url = q("mongodb://shop/Tables/made");
        // An empty column list is enough to create a collection.
        app.call("POST", "/" + id + "/tableDefinition?url=" + url, Map.of("columnSetMetadata", Map.of("name", "made", "columns", List.of())));
        // Checked through the driver, independently of the program's own listing.
        assertTrue(db.listCollectionNames().into(new java.util.ArrayList<>()).contains("made"));
        app.call("DELETE", "/" + id + "/tableDefinition?url=" + url, null);
        assertFalse(db.listCollectionNames().into(new java.util.ArrayList<>()).contains("made"));
    }
}
