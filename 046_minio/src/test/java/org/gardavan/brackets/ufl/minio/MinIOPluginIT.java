package org.gardavan.brackets.ufl.minio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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

/** The 046 plugin zip installed into the program, the file jobs driven over HTTP against S3Mock (bucket files) on localhost. */
class MinIOPluginIT {
    static BracketsRunner app;
    static Process s3mock;
    static int port;

    /** S3Mock's runnable jar (a test dependency) in its own process, its HTTP port free, bucket files made at start. */
    static Process startS3Mock(Path log) throws Exception {
        String jar = null;
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            if (url.getPath().contains("/s3mock-") && url.getPath().contains("-exec.jar!")) {
                jar = Path.of(new URL(url.getPath().substring(0, url.getPath().indexOf('!'))).toURI()).toString();
            }
        }
        int https;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            https = b.getLocalPort();
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcom.adobe.testing.s3mock.httpPort=" + port, "-Dserver.port=" + https,
                "-Dcom.adobe.testing.s3mock.store.initialBuckets=files", "-jar", jar)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int i = 0; i < 240; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("S3Mock did not start, see " + log);
    }

    @BeforeAll
    static void start() throws Exception {
        app = BracketsRunner.start();
        s3mock = startS3Mock(app.dir().resolve("s3mock.log"));
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        s3mock.destroy();
    }

    static Map<String, Object> source(String name) {
        return source(name, "/files");
    }

    static Map<String, Object> source(String name, String baseDir) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"endpoint\" value=\"http://127.0.0.1:" + port + "\"/>"
                + "<parameter name=\"accountName\" value=\"brackets\"/><parameter name=\"propRefreshAppkey\" value=\"ak\"/>"
                + "<parameter name=\"propRefreshSeckey\" value=\"sk\"/></group></group></parameters>";
        return Map.of("name", name, "sourceType", "minio", "sourceCategory", "FILESYSTEM", "baseDir", baseDir,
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
    void everyFileOperationReachesTheStore() throws Exception {
        String id = app.call("POST", "/fileSource", source("minio1")).get("id").asText();
        assertTrue(app.call("GET", "/fileSource/list", null).toString().contains("minio1"));
        app.call("POST", "/fileSource/status/" + id, null);
        String s = "/fileSource/" + id;
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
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
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null)));
        JsonNode files = app.call("GET", s + "/list?fileType=FILE&path=" + q("/a"), null);
        assertEquals(List.of("empty.txt", "hello.txt"), names(files));
        files.forEach(file -> assertEquals(file.get("name").asText().equals("hello.txt") ? 5 : 0, file.get("size").asLong()));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt"));
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(List.of(), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
    }

    @Test
    void aSourceOnTheWholeStoreListsItsBuckets() throws Exception {
        String id = app.call("POST", "/fileSource", source("minio2", "/")).get("id").asText();
        app.call("POST", "/fileSource/status/" + id, null);
        assertTrue(names(app.call("GET", "/fileSource/" + id + "/list?fileType=ALL&path=" + q("/"), null)).contains("files"));
    }
}
