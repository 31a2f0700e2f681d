package org.gardavan.brackets.ufl.gridfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** The 043 plugin zip installed into the program, the file jobs driven over HTTP against mongo-java-server on localhost. */
class GridFsPluginIT {
    static BracketsRunner app;
    static MongoServer server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        server = new MongoServer(new MemoryBackend());
        port = server.bind().getPort();
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        server.shutdown();
    }

    static Map<String, Object> source(String name) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"dbType\" value=\"mongodb\"/><parameter name=\"url\" value=\"mongodb://%s:%p/%d\"/>"
                + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"port\" value=\"" + port + "\"/>"
                + "<parameter name=\"dbName\" value=\"test\"/></group></group></parameters>";
        return Map.of("name", name, "sourceType", "gridfs", "sourceCategory", "FILESYSTEM", "baseDir", "/fs",
                "xmlConfiguration", xml, "group", Map.of("id", "003002"));
    }

    static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static List<String> names(JsonNode array) {
        List<String> names = new ArrayList<>();
        array.forEach(node -> names.add(node.get("name").asText()));
        Collections.sort(names);
        return names;
    }

    @Test
    void everyFileOperationReachesGridFs() throws Exception {
        String id = app.call("POST", "/fileSource", source("gridfs1")).get("id").asText();
        app.call("POST", "/fileSource/status/" + id, null);
        String s = "/fileSource/" + id;
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
        app.call("POST", s + "/mkdir?target=" + q("/ab"), null);
        app.call("POST", s + "/createFile?name=" + q("/a/empty.txt"), null);
        Path local = Files.writeString(Files.createTempDirectory("up").resolve("hello.txt"), "hello");
        assertEquals(200, app.upload(s + "/upload?path=" + q("/a"), local).statusCode());
        assertEquals("hello", app.call("GET", s + "/openFile?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/hello.txt")).body());
        app.call("GET", s + "/copy?original=" + q("/a/hello.txt") + "&target=" + q("/a/copy.txt"), null);
        app.call("GET", s + "/rename?original=" + q("/a/copy.txt") + "&target=" + q("/a/renamed.txt"), null);
        app.call("GET", s + "/move?original=" + q("/a/renamed.txt") + "&target=" + q("/a/b/moved.txt"), null);
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/b/moved.txt")).body());
        assertEquals(List.of("a", "ab"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null)));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt"));
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(List.of("ab"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
    }
}
