// Stand-in for a Tencent Cloud VectorDB server (none runs here): answers the HTTP JSON API of its Java SDK, holding databases, collections and documents in memory.
package org.gardavan.brackets.vectordbserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs one handler for every path, synchronized so requests on the shared in-memory map are served
 * one at a time; the request path picks the operation in answer, and database and collection look
 * up names and throw when they are absent. A RuntimeException becomes code 1 with its message, but
 * the HTTP status stays 200. Queries keep documents matching the listed ids and each AND-joined
 * condition, then apply offset and limit, then drop fields not asked for.
 */
public class VectorDBServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Pattern CONDITION = Pattern.compile("^\\s*(\\w+)\\s*(=|!=|>=|<=|>|<|\\bin\\b|\\bnot in\\b)\\s*(.+?)\\s*$");

    /** Database name to its collections (as created, with their documents by id under "documents") by name. */
    private final Map<String, Map<String, ObjectNode>> databases = new LinkedHashMap<>();

    /** Serves on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        VectorDBServer state = new VectorDBServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8100);
        System.out.println("Tencent Cloud VectorDB stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * No request header is read here, so unlike the real service, which rejects calls without a
     * valid Authorization header naming account and API key, this stub answers any caller.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = JSON.createObjectNode().put("code", 0).put("msg", "operation success");
        try {
            JsonNode request = exchange.getRequestMethod().equals("POST")
                    ? JSON.readTree(exchange.getRequestBody()) : JSON.createObjectNode();
            answer(exchange.getRequestURI().getPath(), request, reply);
        } catch (RuntimeException e) {
            reply.put("code", 1).put("msg", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, ObjectNode> database(JsonNode request) {
        Map<String, ObjectNode> collections = databases.get(request.path("database").asText());
        if (collections == null) {
            throw new IllegalArgumentException("database not exist: " + request.path("database").asText());
        }
        return collections;
    }

    private ObjectNode collection(JsonNode request) {
        ObjectNode collection = database(request).get(request.path("collection").asText());
        if (collection == null) {
            throw new IllegalArgumentException("collection not exist: " + request.path("collection").asText());
        }
        return collection;
    }

    private static ObjectNode described(ObjectNode collection) {
        ObjectNode description = collection.deepCopy();
        description.put("documentCount", description.remove("documents").size());
        return description;
    }

    private void answer(String path, JsonNode request, ObjectNode reply) {
        String name = request.path("database").asText();
        switch (path) {
            case "/database/list":
                databases.keySet().forEach(reply.putArray("databases")::add);
                break;
            case "/database/create":
                if (databases.putIfAbsent(name, new LinkedHashMap<>()) != null) {
                    throw new IllegalArgumentException("database already exist: " + name);
                }
                reply.put("affectedCount", 1);
                break;
            case "/database/drop":
                database(request);
                databases.remove(name);
                reply.put("affectedCount", 1);
                break;
            case "/collection/create":
                ObjectNode collection = ((ObjectNode) request).deepCopy();
                collection.put("createTime", new java.sql.Timestamp(System.currentTimeMillis()).toString()).putObject("documents");
                if (database(request).putIfAbsent(request.path("collection").asText(), collection) != null) {
                    throw new IllegalArgumentException("collection already exist: " + request.path("collection").asText());
                }
                break;
            case "/collection/list":
                ArrayNode collections = reply.putArray("collections");
                database(request).values().forEach(c -> collections.add(described(c)));
                break;
            case "/collection/describe":
                reply.set("collection", described(collection(request)));
                break;
            case "/collection/drop":
                collection(request);
                database(request).remove(request.path("collection").asText());
                reply.put("affectedCount", 1);
                break;
            case "/collection/truncate":
                reply.put("affectedCount", collection(request).get("documents").size());
                collection(request).putObject("documents");
                break;
            case "/document/upsert":
                ObjectNode documents = (ObjectNode) collection(request).get("documents");
                for (JsonNode document : request.path("documents")) {
                    documents.set(document.path("id").asText(), document);
                }
                reply.put("affectedCount", request.path("documents").size());
                break;
            case "/document/query":
                reply.set("documents", query(collection(request), request.path("query")));
                break;
            default:
                throw new IllegalArgumentException("unknown API: " + path);
        }
    }

    private static ArrayNode query(ObjectNode collection, JsonNode query) {
        Predicate<JsonNode> filter = document -> true;
        List<String> ids = new ArrayList<>();
        query.path("documentIds").forEach(id -> ids.add(id.asText()));
        if (!ids.isEmpty()) {
            filter = document -> ids.contains(document.path("id").asText());
        }
        String text = query.path("filter").asText("");
        for (String condition : text.trim().isEmpty() ? new String[0] : text.split("(?i)\\s+and\\s+")) {
            filter = filter.and(condition(condition));
        }
        List<String> fields = new ArrayList<>();
        query.path("outputFields").forEach(field -> fields.add(field.asText()));
        ArrayNode result = JSON.createArrayNode();
        List<JsonNode> found = new ArrayList<>();
        collection.get("documents").forEach(found::add);
        found.stream().filter(filter).skip(query.path("offset").asLong(0)).limit(query.path("limit").asLong(Long.MAX_VALUE))
                .forEach(document -> {
                    ObjectNode out = ((ObjectNode) document).deepCopy();
                    List<String> names = new ArrayList<>();
                    out.fieldNames().forEachRemaining(names::add);
                    out.retain(names.stream().filter(field -> field.equals("id") || (field.equals("vector") ? query.path("retrieveVector").asBoolean()
                                    : fields.isEmpty() || fields.contains(field))).collect(Collectors.toList()));
                    result.add(out);
                });
        return result;
    }

    /** One condition of a filter: field op value, value a number, a quoted string or a (list). */
    private static Predicate<JsonNode> condition(String text) {
        Matcher m = CONDITION.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid filter: " + text);
        }
        String field = m.group(1);
        String operator = m.group(2);
        List<String> values = new ArrayList<>();
        for (String value : m.group(3).replaceAll("^\\(|\\)$", "").split("\\s*,\\s*")) {
            values.add(value.replaceAll("^\"|\"$", ""));
        }
        return document -> {
            JsonNode value = document.path(field);
            int order = value.isNumber() ? Double.compare(value.asDouble(), Double.parseDouble(values.get(0)))
                    : value.asText().compareTo(values.get(0));
            switch (operator) {
                case "in": return values.contains(value.asText());
                case "not in": return !values.contains(value.asText());
                case "=": return order == 0;
                case "!=": return order != 0;
                case ">": return order > 0;
                case ">=": return order >= 0;
                case "<": return order < 0;
                default: return order <= 0;
            }
        };
    }
}
