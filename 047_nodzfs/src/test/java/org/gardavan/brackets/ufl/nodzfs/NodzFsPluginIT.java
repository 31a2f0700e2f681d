/*
 * Starts an embedded FTP server on loopback with one user whose home is a temp directory, starts
 * the program and installs the plugin, then drives the plugin's file endpoints over HTTP. The
 * source built by source puts host, port, user and password into one sengeeUrl, so a wrong
 * password reaches the server's login. Results are checked in the HTTP answers and, through home,
 * on the disk the server writes to. The server, the program and the port are static and shared by
 * every test, and each test registers its own source name so that run order does not matter.
 */
package org.gardavan.brackets.ufl.nodzfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The 047 plugin zip installed into the program, the file jobs driven over HTTP against the FTP server that the sengee stand-in points at. */
class NodzFsPluginIT {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Set once in start and shared by all tests; stop closes app first and then the FTP server.
     */
    static BracketsRunner app;
    static FtpServer server;
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // The FTP user's home, so FTP path / is this directory and home.resolve reads what the
        // server stored.
        home = Files.createTempDirectory("ftp-home");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, and the bound port is read back only after
        // server.start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("brackets");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Without WritePermission the user could only read, and mkdir, upload, copy, move and
        // delete would be refused by the server.
        user.setAuthorities(List.of(new WritePermission()));
        // The user manager is set before save and before createServer, so the server is built with
        // the brackets user in it.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
        app = BracketsRunner.start();
        // A failed assertion in @BeforeAll fails the whole class, so no test runs against a
        // program whose plugin install did not answer 200.
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        server.stop();
    }

    static Map<String, Object> source(String name, String password) {
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"sengeeUrl\" value=\"ftp://brackets:" + password + "@127.0.0.1:" + port + "\"/>"
                + "</group></group></parameters>";
        // baseDir / puts the source at the FTP user's home, so plugin path /a is home/a on disk.
        return Map.of("name", name, "sourceType", "nodzfs", "sourceCategory", "FILESYSTEM", "baseDir", "/",
                "xmlConfiguration", xml, "group", Map.of("id", "003002"));
    }

    /**
     * Form-encodes a value for a query string: q("/a/b") gives %2Fa%2Fb, which keeps the slashes
     * inside one parameter value.
     */
    static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Collects the name field of each element and sorts the names, so the listing checks do not
     * depend on the order the server returns entries in.
     */
    static List<String> names(JsonNode array) {
        List<String> names = new ArrayList<>();
        array.forEach(node -> names.add(node.get("name").asText()));
        Collections.sort(names);
        return names;
    }

    @Test
    void aWrongPasswordFailsTheConnectionTestWithTheServersAnswer() throws Exception {
        // Posts the whole source to /fileSource/status with no id, so the connection is tested
        // from the body and not from a saved source.
        HttpResponse<String> response = app.send("POST", "/fileSource/status", JSON.writeValueAsString(source("bad", "wrong")));
        assertNotEquals(200, response.statusCode());
        // 530 is the FTP reply for a failed login. The body is passed as the assertion message so
        // that a failure shows what came back.
        assertTrue(response.body().contains("530"), response.body());
    }

    @Test
    void everyFileOperationReachesTheServer() throws Exception {
        // Registers node1 and keeps its id; every later path is built on /fileSource/<id>.
        String id = app.call("POST", "/fileSource", source("node1", "secret")).get("id").asText();
        assertTrue(app.call("GET", "/fileSource/list", null).toString().contains("node1"));
        app.call("POST", "/fileSource/status/" + id, null);
        String s = "/fileSource/" + id;
        // Makes /a/b in one call. createFile and upload below need /a, and no other step creates
        // it.
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
        app.call("POST", s + "/createFile?name=" + q("/a/empty.txt"), null);
        Path local = Files.writeString(Files.createTempDirectory("up").resolve("hello.txt"), "hello");
        // The local file keeps its name, so it lands at /a/hello.txt for the reads that follow.
        assertEquals(200, app.upload(s + "/upload?path=" + q("/a"), local).statusCode());
        assertEquals("hello", app.call("GET", s + "/openFile?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        // The same five bytes in hex: 68 65 6c 6c 6f are the ASCII codes of h, e, l, l, o.
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/hello.txt")).body());
        // copy, rename and move form a chain in which each step takes the previous target. The
        // content ends at /a/b/moved.txt, and of these files /a keeps only hello.txt.
        app.call("GET", s + "/copy?original=" + q("/a/hello.txt") + "&target=" + q("/a/copy.txt"), null);
        app.call("GET", s + "/rename?original=" + q("/a/copy.txt") + "&target=" + q("/a/renamed.txt"), null);
        app.call("GET", s + "/move?original=" + q("/a/renamed.txt") + "&target=" + q("/a/b/moved.txt"), null);
        // Reads straight from the FTP home, which shows that the move reached the server's disk.
        assertEquals("hello", Files.readString(home.resolve("a/b/moved.txt")));
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null)));
        // fileType=FILE leaves out the directory b that the ALL listing includes.
        assertEquals(List.of("empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=FILE&path=" + q("/a"), null)));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt", "/a/b/moved.txt"));
        // By this point the files are deleted and /a holds only the empty directory b, so removing
        // /a leaves the root empty, as the last listing checks.
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(List.of(), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
    }

    @Test
    void renamingAFileTheServerDoesNotHoldFails() throws Exception {
        // Uses its own source, node2, so it does not depend on whether the other test ran first.
        // /none.txt is never created on the server.
        String id = app.call("POST", "/fileSource", source("node2", "secret")).get("id").asText();
        assertNotEquals(200, app.send("GET", "/fileSource/" + id + "/rename?original=" + q("/none.txt") + "&target=" + q("/some.txt"), null).statusCode());
    }
}
