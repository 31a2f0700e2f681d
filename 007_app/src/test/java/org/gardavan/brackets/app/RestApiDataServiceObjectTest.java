/*
 * Reads a data service descriptor from XML with DataServiceDescriptorFormater and runs it as a
 * RestApiDataServiceObject against an in-process HTTP server that echoes each request. The test
 * Broker sends requests through a default Apache HttpClient and builds the JavaScript parser
 * through CommonDataParserFactory. That parser turns the echoed path, query and header into one
 * row and stores a next-page value, so each row shows exactly what the service sent. startEcho
 * must run before load because the descriptor's ${echo.url:...} placeholder is expected to take
 * the system property it sets.
 */
package org.gardavan.brackets.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.gardavan.brackets.app.rest.RestApiDataServiceObject;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.app.parser.CommonDataParserFactory;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A data service read from its descriptor: the request its parameters make and the rows its JavaScript parser gives. */
class RestApiDataServiceObjectTest {
    // the echo server answers the request it got, or 401 on the path /denied
    static final String DESCRIPTOR = "<dataservicedescriptor><name>items</name>"
            + "<pluginInterface>test</pluginInterface>"
            + "<envInitCommand>{\"requestUrl\":\"${echo.url:https://api.example.com}/${kind}/list\","
            + "\"requestParams\":\"q,limit\",\"requestHeader\":{\"X-Key\":\"none\"}}</envInitCommand>"
            + "<columnSetMetadata>{\"name\":\"items\",\"columns\":["
            + "{\"name\":\"path\",\"type\":{\"typeName\":\"STRING\"},\"nullable\":true,\"tags\":{}},"
            + "{\"name\":\"query\",\"type\":{\"typeName\":\"STRING\"},\"nullable\":true,\"tags\":{}},"
            + "{\"name\":\"key\",\"type\":{\"typeName\":\"STRING\"},\"nullable\":true,\"tags\":{}}]}</columnSetMetadata>"
            + "<dataParserDescriptor><id>items</id><type>JavascriptDataParser</type><payload><![CDATA["
            + "var GeneralPlRowSet = Java.type(\"org.gardavan.datax.sd.GeneralPlRowSet\");\n"
            + "function parse(paramMap, nextRequestContext, columnSetMetadata) {\n"
            + "    var echo = JSON.parse(String(paramMap.get(\"resultBody\")));\n"
            + "    nextRequestContext.put(\"next\", echo.path + \"?page=2\");\n"
            + "    var rowSet = new GeneralPlRowSet(columnSetMetadata.getName(), columnSetMetadata);\n"
            + "    rowSet.addRow(Java.to([echo.path, echo.query, echo.key], \"java.lang.Object[]\"));\n"
            + "    return rowSet;\n"
            + "}]]></payload></dataParserDescriptor></dataservicedescriptor>";

    static HttpServer server;

    @BeforeAll
    static void startEcho() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the property.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The JSON is built by String.format without escaping, so it stays valid only while
            // path, query and header hold no quotes or backslashes. A missing query or header
            // prints as the text "null".
            byte[] body = String.format("{\"path\":\"%s\",\"query\":\"%s\",\"key\":\"%s\"}", path,
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("X-Key"))
                    .getBytes(StandardCharsets.UTF_8);
            // The path is tested by prefix, so kind "denied" gives "/denied/list" and a 401.
            ex.sendResponseHeaders(path.startsWith("/denied") ? 401 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property can be set only after start, since the port is known only then.
        System.setProperty("echo.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopEcho() {
        server.stop(0);
        // Clearing the property keeps later tests from resolving the url against a stopped server.
        System.clearProperty("echo.url");
    }

    /**
     * importObject feeds the XML through DefaultDocumentFormater into the formater, which then
     * holds the descriptor. The anonymous subclass makes the response entity with toJson and the
     * object's charset.
     */
    static RestApiDataServiceObject load() throws Exception {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        DataServiceDescriptorFormater formater = new DataServiceDescriptorFormater();
        documentFormater.setFormater(formater);
        documentFormater.importObject(new ByteArrayInputStream(DESCRIPTOR.getBytes(StandardCharsets.UTF_8)));
        DataServiceDescriptor descriptor = formater.getDataServiceDescriptor();
        return new RestApiDataServiceObject(descriptor, new Broker()) {
            @Override
            protected Object getResponseEntity(CloseableHttpResponse httpResponse) throws IOException {
                return toJson(httpResponse, charset);
            }
        };
    }

    @Test
    void requestIsBuiltFromTheParametersAndParsedIntoRows() throws Exception {
        RestApiDataServiceObject items = load();
        // A HashMap is needed because getData removes the entries it puts into the url, and Map.of
        // would throw UnsupportedOperationException on removal.
        Map<String, Object> parameters = new HashMap<>(Map.of("kind", "books", "q", "a b", "limit", "5",
                "X-Key", "k1", "other", "x"));
        // kind fills ${kind} to give /books/list and is removed from the map. q and limit, named
        // in requestParams, become the query "q=a+b&limit=5", with the space form-encoded. X-Key
        // replaces the header default "none" with k1. "other" is neither a url part nor a listed
        // parameter and does not appear in the echo.
        List<Object[]> rows = items.getData(parameters, null).getRows();
        assertEquals(1, rows.size());
        assertArrayEquals(new Object[] { "/books/list", "q=a+b&limit=5", "k1" }, rows.get(0));
        assertFalse(parameters.containsKey("kind"), "a parameter used in the url is not sent again");
        // nextRequestContext holds what the parser put there, here the echoed path plus "?page=2".
        assertEquals("/books/list?page=2", items.nextRequestContext.get("next"));

        parameters = new HashMap<>(Map.of("kind", "films"));
        // With only kind, there is no query, so the echo shows "null". The header keeps the
        // descriptor's default "none".
        assertArrayEquals(new Object[] { "/films/list", "null", "none" }, items.getData(parameters, null).getRows().get(0));
    }

    @Test
    void refusedRequestFailsWithItsStatus() throws Exception {
        Map<String, Object> parameters = new HashMap<>(Map.of("kind", "denied"));
        // The 401 is expected to come out of getData as a BracketRuntimeException whose message
        // carries the status code.
        BracketRuntimeException e = assertThrows(BracketRuntimeException.class, () -> load().getData(parameters, null));
        assertTrue(e.getMessage().contains("Status code : 401"), e.getMessage());
    }

    /**
     * Returns null for both the auth settings and the column set lookup, so the run depends only
     * on what the descriptor itself carries.
     */
    static class Broker implements RestAppBroker {
        @Override
        public AuthSettings getAuthSettings() {
            return null;
        }

        @Override
        public CloseableHttpResponse request(HttpUriRequest httpUriRequest) throws IOException {
            // Each request gets a new default client.
            return HttpClients.createDefault().execute(httpUriRequest);
        }

        @Override
        public ColumnSetMetadata getColumnSetMetadata(String dataServiceObject) {
            return null;
        }

        @Override
        public DataParser createDataParser(ParserDescriptor parserDescriptor) {
            return new CommonDataParserFactory().createDataParser(parserDescriptor);
        }
    }
}
