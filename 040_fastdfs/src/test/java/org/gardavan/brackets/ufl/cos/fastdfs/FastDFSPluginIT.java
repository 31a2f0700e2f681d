/*
 * Checks that the FastDFS plugin's connection test and source creation both reach the FastDFS
 * client when nothing is listening. Tracker and storage both point at a local port that has just
 * been freed, so every connect is refused. The test then expects a failed status test whose body
 * mentions the refusal, a failed creation that saves nothing, and the client's connect error in
 * the program's log.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 040 plugin zip installed into the program; no FastDFS runs here, so its client reports the closed storage port. */
class FastDFSPluginIT {
    static final ObjectMapper JSON = new ObjectMapper();
    static BracketsRunner app;

    @BeforeAll
    static void start() throws Exception {
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** Creating a source builds its index file in the storage (004 create, buildEnviroment), so with no storage answering
     *  the creation reaches the client and fails; the connection test of a source with an index reaches it too. */
    @Test
    void theConnectionTestAndTheCreationReachTheClient() throws Exception {
        // Binds an ephemeral port and closes it at once, leaving a port number on which nothing
        // listens.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The fileDir value is left as %s and filled in by String.format below, so the same XML
        // serves both sources.
        String xml = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\"><group name=\"connectionSettings\">"
                + "<parameter name=\"trackerAddress\" value=\"127.0.0.1\"/><parameter name=\"trackerPort\" value=\"" + port + "\"/>"
                + "<parameter name=\"storageAddress\" value=\"127.0.0.1\"/><parameter name=\"storagePort\" value=\"" + port + "\"/>"
                + "<parameter name=\"storagePath\" value=\"0\"/><parameter name=\"fileDir\" value=\"%s\"/></group></group></parameters>";
        Map<String, Object> indexed = Map.of("name", "fastdfs0", "sourceType", "fastdfs", "sourceCategory", "FILESYSTEM",
                "baseDir", "/", "xmlConfiguration", String.format(xml, "group1,M00/00/00/index.csv"), "group", Map.of("id", "003002"));
        // POST /fileSource/status with a body tests a source that is not saved, so there is no id
        // in the path.
        HttpResponse<String> status = app.send("POST", "/fileSource/status", JSON.writeValueAsString(indexed));
        assertNotEquals(200, status.statusCode());
        // The refusal text must appear in the response body, showing the failure came from the
        // network connect.
        assertTrue(status.body().contains("Connection refused"), status.body());

        Map<String, Object> source = Map.of("name", "fastdfs1", "sourceType", "fastdfs", "sourceCategory", "FILESYSTEM",
                "baseDir", "/", "xmlConfiguration", String.format(xml, ""), "group", Map.of("id", "003002"));
        // Creation must fail for the source with an empty fileDir too, because creating it already
        // needs the storage.
        assertNotEquals(200, app.send("POST", "/fileSource", JSON.writeValueAsString(source)).statusCode());
        // A failed creation must leave nothing saved in the source list.
        assertFalse(app.get("/fileSource/list").body().contains("fastdfs1"));
        // The client's own error line, with the exact host and port, must appear in the program's
        // log file.
        assertTrue(Files.readString(app.dir().resolve("brackets.log"))
                .contains("connect to server 127.0.0.1:" + port + " fail, emsg:Connection refused"));
    }
}
