/*
 * Checks that a SQL Server source can be registered and listed, and that its connection test,
 * aimed at a free local port, fails with the driver's TCP error text. The form is read from the
 * module's plugin.xml by a relative path, so the working directory must be the module directory.
 */
package org.gardavan.brackets.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.gardavan.brackets.it.BracketsRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The 032_sqlserver plugin zip installed into the packaged program; no SQL Server server here, so its driver reports that none answers. */
class SQLServerPluginIT {
    static BracketsRunner app;

    @BeforeAll
    static void install() throws Exception {
        app = BracketsRunner.start();
        assertEquals(200, app.installPlugin().statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    @Test
    void aSourceIsCreatedAndItsConnectionTestReportsTheDriversError() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system; the socket closes at once, so nothing
        // should listen there.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        String form = Files.readString(Path.of("src/main/plugin/plugin.xml"));
        // Keeps only the parameters element, 13 being the length of "</parameters>", and replaces
        // only the first numeric port value.
        String xml = form.substring(form.indexOf("<parameters>"), form.indexOf("</parameters>") + 13)
                .replaceFirst("\"port\" value=\"\\d+\"", "\"port\" value=\"" + port + "\"");
        String source = new ObjectMapper().writeValueAsString(Map.of("name", "sqlserver1", "sourceType", "sqlserver",
                "sourceCategory", "DATABASE", "xmlConfiguration", xml, "group", Map.of("id", "003001")));
        assertEquals(200, app.send("POST", "/dbSource", source).statusCode());
        assertTrue(app.get("/dbSource/metadata").body().contains("\"name\":\"sqlserver\""));
        HttpResponse<String> status = app.send("POST", "/dbSource/status", source);
        assertNotEquals(200, status.statusCode());
        // The expected text names host localhost, so the form's address must be localhost.
        assertTrue(status.body().contains("The TCP/IP connection to the host localhost"), status.body());
    }
}
