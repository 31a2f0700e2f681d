package org.gardavan.brackets.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The plugin ITs' host: the packaged program (system property brackets.jar) run in a folder of its own (its ./data,
 * ./connector/lib, ./config/plugin), on a free port, driven over HTTP as a user would.
 */
public class BracketsRunner implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Path dir;
    private final int port;
    private final Process process;
    private final HttpClient http = HttpClient.newHttpClient();

    /** @param jvmOptions options of the program's JVM, e.g. -Dname=value settings */
    public static BracketsRunner start(String... jvmOptions) throws Exception {
        return new BracketsRunner(Files.createTempDirectory("brackets-it"), jvmOptions);
    }

    /** Starts the program in the folder (again, after close: what was installed there stays). */
    public BracketsRunner(Path dir, String... jvmOptions) throws Exception {
        this.dir = dir;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path jar = dir.resolve("brackets.jar"); // a copy: a rebuild of the program meanwhile leaves this run alone
        if (!Files.exists(jar)) {
            Files.copy(Path.of(System.getProperty("brackets.jar")), jar);
        }
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-jar", jar.toString(), "--server.port=" + port));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("brackets.log").toFile())).start();
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                get("/plugin/metadata");
                return;
            } catch (ConnectException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new IllegalStateException("The program did not start, see " + dir.resolve("brackets.log"));
                }
                Thread.sleep(500);
            }
        }
    }

    public Path dir() {
        return dir;
    }

    public String url() {
        return "http://localhost:" + port;
    }

    /** POST /plugin/upload of this module's plugin zip (system property plugin.zip). */
    public HttpResponse<String> installPlugin() throws IOException, InterruptedException {
        return upload("/plugin/upload", Path.of(System.getProperty("plugin.zip")));
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send("GET", path, null);
    }

    /** A request with a JSON body (or none when json is null). */
    public HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + path)).timeout(Duration.ofMinutes(2));
        if (json == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A request that must answer 200, the body sent as JSON: the answer as JSON (null when it is none). */
    public JsonNode call(String method, String path, Object body) throws IOException, InterruptedException {
        HttpResponse<String> response = send(method, path, body == null ? null : JSON.writeValueAsString(body));
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body().matches("(?s)[\\[{].*") ? JSON.readTree(response.body()) : null;
    }

    public HttpResponse<byte[]> download(String path) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(url() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A multipart POST of the file as the part "file". */
    public HttpResponse<String> upload(String path, Path file) throws IOException, InterruptedException {
        String boundary = UUID.randomUUID().toString();
        byte[] head = String.format("--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", boundary, file.getFileName()).getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, Files.readAllBytes(file), tail))).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
