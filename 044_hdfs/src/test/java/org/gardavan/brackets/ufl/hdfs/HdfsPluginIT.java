package org.gardavan.brackets.ufl.hdfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The 044 plugin zip installed into the program, the file jobs driven over HTTP against a MiniDFSCluster on localhost. */
class HdfsPluginIT {
    static BracketsRunner app;
    static MiniDFSCluster cluster;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("hdfs");
        cluster = new MiniDFSCluster.Builder(new Configuration(), dir.toFile()).numDataNodes(1).build();
        cluster.waitActive();
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        cluster.shutdown();
    }

    static Map<String, Object> source(String name) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"address\" value=\"127.0.0.1\"/><parameter name=\"mode\" value=\"standAlone\"/>"
                + "<parameter name=\"port\" value=\"" + cluster.getNameNodePort() + "\"/></group></group>"
                + "<table name=\"confFiles\"><head horizontal=\"false\"><parameter name=\"fileName\"/>"
                + "<parameter name=\"fileContent\"/></head></table></parameters>";
        return Map.of("name", name, "sourceType", "hdfs", "sourceCategory", "FILESYSTEM", "baseDir", "/",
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
    void everyFileOperationReachesHdfsWithTheSourceSiteFile() throws Exception {
        String id = app.call("POST", "/fileSource", source("hdfs1")).get("id").asText();
        Path site = Files.writeString(app.dir().resolve("hdfs-site.xml"),
                "<configuration><property><name>dfs.replication</name><value>2</value></property></configuration>");
        assertEquals(200, app.upload("/fileSource/config/" + id + "/upload", site).statusCode());
        app.call("PUT", "/fileSource/" + id, source("hdfs1")); // saved again: the pooled connections take the site file
        app.call("POST", "/fileSource/status/" + id, null);
        String s = "/fileSource/" + id;
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
        app.call("POST", s + "/createFile?name=" + q("/a/empty.txt"), null);
        Path local = Files.writeString(app.dir().resolve("hello.txt"), "hello");
        assertEquals(200, app.upload(s + "/upload?path=" + q("/a"), local).statusCode());
        FileSystem hdfs = cluster.getFileSystem();
        assertEquals(2, hdfs.getFileStatus(new org.apache.hadoop.fs.Path("/a/hello.txt")).getReplication());
        assertEquals("hello", app.call("GET", s + "/openFile?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/hello.txt")).body());
        app.call("GET", s + "/copy?original=" + q("/a/hello.txt") + "&target=" + q("/a/copy.txt"), null);
        app.call("GET", s + "/rename?original=" + q("/a/copy.txt") + "&target=" + q("/a/renamed.txt"), null);
        app.call("GET", s + "/move?original=" + q("/a/renamed.txt") + "&target=" + q("/a/b/moved.txt"), null);
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/b/moved.txt")).body());
        assertFalse(hdfs.exists(new org.apache.hadoop.fs.Path("/a/renamed.txt")));
        assertEquals(List.of("a"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
        assertEquals(List.of(), names(app.call("GET", s + "/list?fileType=FILE&path=" + q("/"), null)));
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null)));
        assertEquals(List.of("empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=FILE&path=" + q("/a"), null)));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt", "/a/b/moved.txt"));
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(List.of(), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
    }

    @Test
    void thePluginShipsALogo() throws Exception {
        assertFalse(app.call("GET", "/dbSource/logo/hdfs", null).get("logo").isNull());
    }
}
