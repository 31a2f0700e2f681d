/*
 * Runs the program with the plugin installed against an Azurite blob emulator started as a child
 * process, then drives a full round of file jobs for an Azure source over HTTP and checks what the
 * store returns. start launches the program first, because the emulator's log is written into the
 * program's directory. It then waits for the emulator and creates the "files" container that the
 * source's baseDir points at. stop closes the program and ends the emulator's whole process tree.
 */
package org.gardavan.brackets.ufl.azure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The 036 plugin zip installed into the program, the file jobs driven over HTTP against Azurite (container files) on localhost. */
class AzurePluginIT {
    static BracketsRunner app;
    static Process azurite;
    /**
     * Set by startAzurite and read by endpoint and source, so startAzurite must run before either
     * of them.
     */
    static int port;

    static final String ACCOUNT = "devstoreaccount1";
    /** Azurite's well-known development account key. */
    static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /** Azurite from npm in its own process, on a free port, in memory; container files made through the SDK. */
    static Process startAzurite(Path log) throws Exception {
        // A free port is picked by binding port 0 and released at once, so the emulator can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // In-memory persistence makes each run start from an empty store; output and errors are
        // merged into the log file.
        Process process = new ProcessBuilder("npx", "--yes", "-p", "azurite@3.35.0", "azurite-blob", "--blobHost", "127.0.0.1",
                "--blobPort", String.valueOf(port), "--inMemoryPersistence", "--skipApiVersionCheck", "--loose")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Up to 480 tries, 500 ms apart (about four minutes). While nothing listens, the socket
        // connect throws IOException and the loop sleeps; once it connects, the "files" container
        // is created and the process returned.
        for (int i = 0; i < 480; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                new BlobServiceClientBuilder().endpoint(endpoint()).credential(new StorageSharedKeyCredential(ACCOUNT, KEY))
                        .buildClient().createBlobContainer("files");
                return process;
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("Azurite did not start, see " + log);
    }

    static String endpoint() {
        return "http://127.0.0.1:" + port + "/" + ACCOUNT;
    }

    @BeforeAll
    static void start() throws Exception {
        app = BracketsRunner.start();
        azurite = startAzurite(app.dir().resolve("azurite.log"));
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        // The descendants are destroyed first, because destroying a Process does not end its child
        // processes.
        azurite.descendants().forEach(ProcessHandle::destroy);
        azurite.destroy();
    }

    static Map<String, Object> source(String name) {
        // The explicit endpoint makes the plugin use the emulator instead of the URL it would
        // build from the account name.
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"endpoint\" value=\"" + endpoint() + "\"/>"
                + "<parameter name=\"accountName\" value=\"" + ACCOUNT + "\"/>"
                + "<parameter name=\"propRefreshSeckey\" value=\"" + KEY + "\"/></group></group></parameters>";
        // baseDir "/files" is the container made in startAzurite, so source paths such as "/a"
        // land inside that container.
        return Map.of("name", name, "sourceType", "azure", "sourceCategory", "FILESYSTEM", "baseDir", "/files",
                "xmlConfiguration", xml, "group", Map.of("id", "003002"));
    }

    static String q(String value) {
        // Encodes paths for the query string, for example "/a/b" becomes "%2Fa%2Fb".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static List<String> names(JsonNode array) {
        List<String> names = new ArrayList<>();
        array.forEach(node -> names.add(node.get("name").asText()));
        // Sorting makes the assertions independent of the order in which the store lists entries.
        Collections.sort(names);
        return names;
    }

    @Test
    void everyFileOperationReachesTheStore() throws Exception {
        String id = app.call("POST", "/fileSource", source("azure1")).get("id").asText();
        assertTrue(app.call("GET", "/fileSource/list", null).toString().contains("azure1"));
        // Runs the connection test before any file job.
        app.call("POST", "/fileSource/status/" + id, null);
        String s = "/fileSource/" + id;
        // Making "/a/b" also makes "/a" visible, because b's marker blob lies under "a/".
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
        app.call("POST", s + "/createFile?name=" + q("/a/empty.txt"), null);
        Path local = Files.writeString(Files.createTempDirectory("up").resolve("hello.txt"), "hello");
        assertEquals(200, app.upload(s + "/upload?path=" + q("/a"), local).statusCode());
        assertEquals("hello", app.call("GET", s + "/openFile?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        // The hex variant returns two digits per byte, so the five bytes of "hello" become ten
        // characters.
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/hello.txt")).body());
        // Copy, rename and move chain one file through three names, so only "/a/b/moved.txt" is
        // left and "/a" keeps just its two original files.
        app.call("GET", s + "/copy?original=" + q("/a/hello.txt") + "&target=" + q("/a/copy.txt"), null);
        app.call("GET", s + "/rename?original=" + q("/a/copy.txt") + "&target=" + q("/a/renamed.txt"), null);
        app.call("GET", s + "/move?original=" + q("/a/renamed.txt") + "&target=" + q("/a/b/moved.txt"), null);
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/b/moved.txt")).body());
        // ALL lists the directory "b" together with the two files.
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null)));
        JsonNode files = app.call("GET", s + "/list?fileType=FILE&path=" + q("/a"), null);
        assertEquals(List.of("empty.txt", "hello.txt"), names(files));
        // hello.txt must report its 5 bytes and the created empty.txt 0.
        files.forEach(file -> assertEquals(file.get("name").asText().equals("hello.txt") ? 5 : 0, file.get("size").asLong()));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt"));
        // Deleting "/a" must also remove the "b" subtree with moved.txt, after which the root
        // lists nothing.
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(List.of(), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/"), null)));
    }
}
