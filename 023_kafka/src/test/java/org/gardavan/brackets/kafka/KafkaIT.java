/*
 * Formats and starts a combined broker-and-controller KRaft node in this JVM, creates two topics,
 * then starts the program and installs the Kafka plugin. Each test creates its own sources with
 * distinct names through create, so tests share only the broker and program and need no order.
 * Sources are posted as hand-built JSON strings, and checks search response text rather than
 * parsing it.
 */
package org.gardavan.brackets.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stream-service jobs through the program with the Kafka plugin installed, against a KRaft broker in this JVM. */
class KafkaIT {
    static KafkaRaftServer broker;
    static String servers;
    static BracketsRunner brackets;

    @BeforeAll
    static void start() throws Exception {
        // Two free ports: one for client traffic, one for the controller listener.
        int port = freePort();
        int controller = freePort();
        Path dir = Files.createTempDirectory("kraft");
        Properties p = new Properties();
        // One node acts as both broker and controller, and it is the only voter.
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir.toString());
        // With a single broker, the offsets topic can only have one replica.
        p.put("offsets.topic.replication.factor", "1");
        Path file = dir.resolve("server.properties");
        // StorageTool reads the configuration from a file, so the properties are written out
        // first.
        try (var writer = Files.newBufferedWriter(file)) {
            p.store(writer, null);
        }
        // Storage must be formatted with a cluster id before the server can start.
        StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(), "-c", file.toString()}, System.out);
        broker = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
        broker.startup();
        servers = "127.0.0.1:" + port;
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", servers))) {
            // A dotted name checks that channel names keep their full text.
            admin.createTopics(List.of(new NewTopic("orders.v1", 1, (short) 1), new NewTopic("audit", 1, (short) 1))).all().get();
        }
        brackets = BracketsRunner.start();
        assertEquals(200, brackets.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // Null checks let stop run even when start failed partway.
        if (brackets != null) {
            brackets.close();
        }
        if (broker != null) {
            broker.shutdown();
            broker.awaitShutdown();
        }
    }

    /**
     * Returns a port that was free when checked; the socket is closed so it can be bound again.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String source(String name, String bootstrapServers) {
        // The XML sits inside a JSON string, so every quote is written as backslash-quote; the
        // timeout parameter bounds how long client calls wait.
        String xml = "<parameters><group name=\\\"general\\\" c_Compox=\\\"sightx-tab\\\"><group name=\\\"connectionSettings\\\">"
                + "<parameter name=\\\"bootstrapServers\\\" value=\\\"" + bootstrapServers + "\\\"/>"
                + "<parameter name=\\\"default.api.timeout.ms\\\" value=\\\"5000\\\"/></group></group></parameters>";
        // Names are inserted without escaping, so they must be JSON-safe.
        return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"sourceType\":\"kafka\",\"sourceCategory\":\"STREAMSERVICE\","
                + "\"group\":{\"id\":\"003003\"},\"xmlConfiguration\":\"" + xml + "\"}";
    }

    static String create(String name) throws Exception {
        // Sources are saved through /steam, as the endpoint is spelled.
        HttpResponse<String> created = brackets.send("POST", "/steam", source(name, servers));
        assertEquals(200, created.statusCode(), created.body());
        // Takes the first "id" string value found in the response body.
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(id.find(), created.body());
        return id.group(1);
    }

    @Test
    void typeCatalogueListsKafka() throws Exception {
        HttpResponse<String> metadata = brackets.get("/steam/metadata");
        assertEquals(200, metadata.statusCode());
        assertTrue(metadata.body().contains("\"name\":\"kafka\""), metadata.body());
    }

    @Test
    void createdSourceIsListedAndShown() throws Exception {
        String id = create("kafka-list");
        assertTrue(brackets.get("/steam/list").body().contains("\"name\":\"kafka-list\""));
        HttpResponse<String> detail = brackets.get("/dbSource/" + id);
        assertEquals(200, detail.statusCode());
        assertTrue(detail.body().contains("bootstrapServers"), detail.body());
    }

    @Test
    void updateChangesTheSource() throws Exception {
        String id = create("kafka-update");
        HttpResponse<String> updated = brackets.send("PUT", "/steam/" + id,
                source("kafka-update", servers).replace("\"alias\":\"kafka-update\"", "\"alias\":\"renamed\""));
        assertEquals(200, updated.statusCode(), updated.body());
        assertTrue(brackets.get("/dbSource/" + id).body().contains("\"alias\":\"renamed\""));
    }

    @Test
    void deleteAndBatchDeleteRemoveSources() throws Exception {
        String one = create("kafka-delete");
        String two = create("kafka-batch-1");
        String three = create("kafka-batch-2");
        assertEquals(200, brackets.send("DELETE", "/steam/" + one, null).statusCode());
        // Batch delete takes a JSON array of ids.
        assertEquals(200, brackets.send("DELETE", "/steam/batch", "[\"" + two + "\",\"" + three + "\"]").statusCode());
        String list = brackets.get("/steam/list").body();
        // The prefix kafka-batch- covers both batch-deleted sources.
        assertTrue(!list.contains("kafka-delete") && !list.contains("kafka-batch-"), list);
    }

    @Test
    void connectionTestReachesTheBrokerAndFailsOnAClosedPort() throws Exception {
        // The same check works on unsaved settings and on a saved source by id.
        assertEquals(200, brackets.send("POST", "/steam/status", source("kafka-status", servers)).statusCode());
        assertEquals(200, brackets.send("POST", "/steam/status/" + create("kafka-status-id"), null).statusCode());
        // A port freed just now has no listener, so the status call must fail.
        HttpResponse<String> closed = brackets.send("POST", "/steam/status", source("kafka-closed", "127.0.0.1:" + freePort()));
        assertNotEquals(200, closed.statusCode(), closed.body());
    }

    @Test
    void channelsAreTheBrokersTopicsWithTheirFullNames() throws Exception {
        HttpResponse<String> channels = brackets.get("/steam/channel/" + create("kafka-channels"));
        assertEquals(200, channels.statusCode(), channels.body());
        assertTrue(channels.body().contains("\"name\":\"orders.v1\""), channels.body());
        assertTrue(channels.body().contains("\"url\":\"kafka://kafka-channels/audit\""), channels.body());
    }
}
