// Stand-in for the remote APIs of the app sources (AlienVault OTX, Censys, GitHub, HuggingFace, Shodan, Tushare):
// one local HTTP server, each API under its own path, answering from the records in apps.json.
package org.gardavan.brackets.apis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppApis {

    // the keys each API accepts (settings)
    public static final String OTX_KEY = System.getProperty("apis.alienvault.key", "otx-key");
    public static final String CENSYS_AUTH = "Basic " + Base64.getEncoder().encodeToString(
            System.getProperty("apis.censys.credentials", "censys-id:censys-secret").getBytes(StandardCharsets.UTF_8));
    public static final String SHODAN_KEY = System.getProperty("apis.shodan.key", "shodan-key");
    public static final String TUSHARE_TOKEN = System.getProperty("apis.tushare.token", "tushare-token");
    public static final String HF_AUTH = "Bearer " + System.getProperty("apis.huggingface.token", "hf_token");

    protected final JsonObject data;

    protected final HttpServer server;

    public static void main(String[] args) throws IOException {
        AppApis apis = new AppApis(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("App API stand-ins on http://localhost:" + apis.getPort()
                + " (/alienvault /censys /github /huggingface /hf-datasets /shodan /tushare)");
    }

    public AppApis(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(AppApis.class.getResourceAsStream("/apps.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/alienvault/", guard(this::alienVault));
        server.createContext("/censys/", guard(this::censys));
        server.createContext("/shodan/", guard(this::shodan));
        server.createContext("/tushare", guard(this::tushare));
        server.createContext("/huggingface/", guard(this::huggingFace));
        server.createContext("/hf-datasets/", guard(this::hfDatasets));
        server.createContext("/github/", guard(this::gitHub));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // OTX: pulses (subscribed, or searched by name), paged by limit/page, X-OTX-API-KEY
    protected void alienVault(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        if (!OTX_KEY.equals(ex.getRequestHeaders().getFirst("X-OTX-API-KEY"))) {
            json(ex, 403, error("detail", "Authentication credentials were not provided."));
            return;
        }
        JsonArray pulses = data.getAsJsonArray("pulses");
        if (path.endsWith("/api/v1/search/pulses")) {
            pulses = matching(pulses, "name", q.get("q"));
        } else if (!path.endsWith("/api/v1/pulses/subscribed")) {
            json(ex, 404, error("detail", "Not found."));
            return;
        }
        JsonArray found = new JsonArray();
        for (JsonElement pulse : pulses) {
            String modified = pulse.getAsJsonObject().get("modified").getAsString();
            if (q.get("modified_since") == null || !OffsetDateTime.parse(modified)
                    .isBefore(OffsetDateTime.parse(q.get("modified_since")))) {
                found.add(pulse);
            }
        }
        int limit = number(q.get("limit"), 10), page = number(q.get("page"), 1);
        String link = "http://" + ex.getRequestHeaders().getFirst("Host") + path + "?limit=" + limit + "&page=";
        JsonObject body = new JsonObject();
        body.addProperty("count", found.size());
        body.addProperty("next", page * limit < found.size() ? link + (page + 1) : null);
        body.addProperty("previous", page > 1 ? link + (page - 1) : null);
        body.add("results", slice(found, (page - 1) * limit, limit));
        json(ex, 200, body);
    }

    // Censys search v2: hosts searched by q with a cursor, or one host; basic auth of API id and secret
    protected void censys(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        JsonObject body = new JsonObject();
        if (!CENSYS_AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            body.addProperty("code", 401);
            body.addProperty("status", "Unauthorized");
            body.addProperty("error", "You must authenticate with a valid API ID and secret.");
            json(ex, 401, body);
            return;
        }
        JsonArray hosts = data.getAsJsonArray("hosts");
        JsonObject result = new JsonObject();
        if (path.endsWith("/api/v2/hosts/search")) {
            JsonArray hits = matching(hosts, null, "*".equals(q.get("q")) ? null : q.get("q"));
            // The cursor is a decimal offset into the hits, and links.next and links.prev carry
            // such offsets as text, empty at either end. Censys Search v2 hands out opaque cursor
            // strings instead, so only cursors taken from these links mean anything here.
            int perPage = number(q.get("per_page"), 50), from = number(q.get("cursor"), 0);
            result.addProperty("query", q.get("q"));
            result.addProperty("total", hits.size());
            result.add("hits", slice(hits, from, perPage));
            JsonObject links = new JsonObject();
            links.addProperty("next", from + perPage < hits.size() ? String.valueOf(from + perPage) : "");
            links.addProperty("prev", from > 0 ? String.valueOf(Math.max(0, from - perPage)) : "");
            result.add("links", links);
        } else {
            JsonArray host = matching(hosts, "ip", path.substring(path.lastIndexOf('/') + 1));
            if (!path.contains("/api/v2/hosts/") || host.size() == 0) {
                body.addProperty("code", 404);
                body.addProperty("status", "Not Found");
                body.addProperty("error", "The requested host was not found.");
                json(ex, 404, body);
                return;
            }
            result = host.get(0).getAsJsonObject();
        }
        body.addProperty("code", 200);
        body.addProperty("status", "OK");
        body.add("result", result);
        json(ex, 200, body);
    }

    // Shodan: banners searched by query (100 a page), or all banners of one IP; key in the query
    protected void shodan(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        if (!SHODAN_KEY.equals(q.get("key"))) {
            json(ex, 401, error("error", "Invalid API key"));
            return;
        }
        JsonArray banners = data.getAsJsonArray("banners");
        JsonObject body = new JsonObject();
        if (path.endsWith("/shodan/host/search")) {
            if (q.get("query") == null) {
                json(ex, 400, error("error", "Missing parameter: query"));
                return;
            }
            JsonArray matches = matching(banners, null, q.get("query"));
            body.add("matches", slice(matches, (number(q.get("page"), 1) - 1) * 100, 100));
            body.addProperty("total", matches.size());
        } else {
            String ip = path.substring(path.lastIndexOf('/') + 1);
            JsonArray found = matching(banners, "ip_str", ip);
            if (found.size() == 0) {
                json(ex, 404, error("error", "No information available for that IP."));
                return;
            }
            JsonArray ports = new JsonArray();
            for (JsonElement banner : found) {
                ports.add(banner.getAsJsonObject().get("port"));
            }
            JsonObject first = found.get(0).getAsJsonObject();
            body.addProperty("ip_str", ip);
            body.add("ports", ports);
            body.add("org", first.get("org"));
            body.add("os", first.get("os"));
            body.add("hostnames", first.get("hostnames"));
            body.add("data", found);
        }
        json(ex, 200, body);
    }

    // Tushare pro: POST {api_name, token, params, fields}; rows filtered by params, cut by offset/limit
    protected void tushare(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject body = new JsonObject();
        JsonObject table = data.getAsJsonObject("tushare").getAsJsonObject(text(request.get("api_name")));
        boolean tokenOk = TUSHARE_TOKEN.equals(text(request.get("token")));
        if (!tokenOk || table == null) {
            body.addProperty("code", tokenOk ? 40102 : 40101);
            body.addProperty("msg", tokenOk ? "Invalid api_name." : "Invalid token, please check it.");
            body.add("data", JsonNull.INSTANCE);
            json(ex, 200, body);
            return;
        }
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        JsonArray fields = table.getAsJsonArray("fields");
        JsonArray wanted = new JsonArray();
        for (String field : text(request.get("fields")).isEmpty() ? new String[0]
                : text(request.get("fields")).split(",")) {
            if (fields.contains(new com.google.gson.JsonPrimitive(field.trim()))) {
                wanted.add(field.trim());
            }
        }
        wanted = wanted.size() == 0 ? fields : wanted;
        JsonArray items = new JsonArray();
        for (JsonElement item : table.getAsJsonArray("items")) {
            JsonArray row = item.getAsJsonArray();
            boolean keep = true;
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.get(i).getAsString(), value = row.get(i).getAsString();
                keep &= !params.has(field) || text(params.get(field)).isEmpty() || text(params.get(field)).equals(value);
                if (field.equals("trade_date")) {
                    keep &= !params.has("start_date") || value.compareTo(text(params.get("start_date"))) >= 0;
                    keep &= !params.has("end_date") || value.compareTo(text(params.get("end_date"))) <= 0;
                }
            }
            if (keep) {
                JsonArray out = new JsonArray();
                for (JsonElement field : wanted) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).equals(field)) {
                            out.add(row.get(i));
                        }
                    }
                }
                items.add(out);
            }
        }
        int offset = params.has("offset") ? params.get("offset").getAsInt() : 0;
        int limit = params.has("limit") ? params.get("limit").getAsInt() : items.size();
        JsonObject result = new JsonObject();
        result.add("fields", wanted);
        result.add("items", slice(items, offset, limit));
        result.addProperty("has_more", offset + limit < items.size());
        body.addProperty("code", 0);
        body.addProperty("msg", "");
        body.add("data", result);
        json(ex, 200, body);
    }

    // HuggingFace hub lists: datasets-json and models-json, searched by id, 30 (apis.huggingface.perPage) a page counted from 0
    protected void huggingFace(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        String kind = path.endsWith("/datasets-json") ? "datasets" : path.endsWith("/models-json") ? "models" : null;
        if (kind == null) {
            json(ex, 404, error("error", "Not Found"));
            return;
        }
        JsonArray found = matching(data.getAsJsonArray(kind), "id", q.get("search"));
        int page = number(q.get("p"), 0), perPage = Integer.getInteger("apis.huggingface.perPage", 30);
        JsonObject body = new JsonObject();
        body.add(kind, slice(found, page * perPage, perPage));
        body.addProperty("numItemsPerPage", perPage);
        body.addProperty("numTotalItems", found.size());
        body.addProperty("pageIndex", page);
        json(ex, 200, body);
    }

    // HuggingFace datasets server: is-valid, splits, first-rows and rows of a dataset; a wrong bearer token is refused
    protected void hfDatasets(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !auth.isEmpty() && !auth.equals(HF_AUTH)) {
            json(ex, 401, error("error", "The provided authorization token is invalid."));
            return;
        }
        // The config query parameter is never read, and every split is reported under config
        // "default". The datasets server takes config on first-rows and rows requests and lists
        // each dataset's own config names.
        JsonObject dataset = data.getAsJsonObject("rows").getAsJsonObject(String.valueOf(q.get("dataset")));
        JsonObject splits = dataset == null ? null : dataset.getAsJsonObject("splits");
        JsonObject body = new JsonObject();
        if (path.endsWith("/is-valid")) {
            body.addProperty("viewer", dataset != null);
            body.addProperty("preview", dataset != null);
            json(ex, 200, body);
            return;
        }
        if (splits == null || (!path.endsWith("/splits") && !splits.has(String.valueOf(q.get("split"))))) {
            json(ex, 404, error("error", "The dataset does not exist, or is not accessible without authentication."));
            return;
        }
        if (path.endsWith("/splits")) {
            JsonArray list = new JsonArray();
            for (String split : splits.keySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("dataset", q.get("dataset"));
                entry.addProperty("config", "default");
                entry.addProperty("split", split);
                list.add(entry);
            }
            body.add("splits", list);
            json(ex, 200, body);
            return;
        }
        JsonArray features = new JsonArray();
        JsonArray columns = dataset.getAsJsonArray("features");
        for (int i = 0; i < columns.size(); i++) {
            JsonObject feature = new JsonObject(), type = new JsonObject();
            feature.addProperty("feature_idx", i);
            feature.add("name", columns.get(i).getAsJsonObject().get("name"));
            type.add("dtype", columns.get(i).getAsJsonObject().get("dtype"));
            type.addProperty("_type", "Value");
            feature.add("type", type);
            features.add(feature);
        }
        JsonArray all = splits.getAsJsonArray(q.get("split"));
        int offset = path.endsWith("/rows") ? number(q.get("offset"), 0) : 0;
        int length = path.endsWith("/rows") ? number(q.get("length"), 100) : 100;
        JsonArray rows = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + length); i++) {
            JsonObject row = new JsonObject(), values = new JsonObject();
            for (int c = 0; c < columns.size(); c++) {
                values.add(columns.get(c).getAsJsonObject().get("name").getAsString(), all.get(i).getAsJsonArray().get(c));
            }
            row.addProperty("row_idx", i);
            row.add("row", values);
            row.add("truncated_cells", new JsonArray());
            rows.add(row);
        }
        body.add("features", features);
        body.add("rows", rows);
        body.addProperty("num_rows_total", all.size());
        json(ex, 200, body);
    }

    // GitHub: the HTML listing of a repository's folder (/{account}/{project}[/tree/main/{path}]), a file's page (/blob/main/{path})
    protected void gitHub(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        // The branch segment is never read, and tree versus blob is checked only for a file page:
        // /tree/dev/x lists the same entries as /tree/main/x, whereas GitHub serves the named
        // branch.
        String[] segs = path.substring("/github/".length()).split("/", 5);
        JsonObject repo = segs.length < 2 ? null : data.getAsJsonObject("github").getAsJsonObject(segs[0] + "/" + segs[1]);
        String dir = segs.length == 5 ? segs[4] + "/" : "";
        Map<String, String[]> entries = new TreeMap<>();
        for (String file : repo == null ? new String[0] : repo.keySet().toArray(new String[0])) {
            if (file.startsWith(dir)) {
                String name = file.substring(dir.length()).split("/")[0];
                boolean isDir = file.length() > dir.length() + name.length();
                String time = repo.get(file).getAsString();
                String[] old = entries.get(name);
                entries.put(name, new String[] { isDir ? "Directory" : "File",
                        old != null && old[1].compareTo(time) > 0 ? old[1] : time });
            }
        }
        if (segs.length == 5 && "blob".equals(segs[2]) && repo != null && repo.has(segs[4])) {
            // GitHub's file page shows the file's contents; this page holds only the path.
            send(ex, 200, "text/html", "<html><body><pre>" + segs[4] + "</pre></body></html>"); // a file's page: no listing
            return;
        }
        if (entries.isEmpty() || (segs.length > 2 && segs.length != 5)) {
            send(ex, 404, "text/html", "<html><body><h1>404</h1><p>Not Found</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><div role=\"grid\">\n");
        for (Map.Entry<String, String[]> entry : entries.entrySet()) {
            String href = "/github/" + segs[0] + "/" + segs[1] + ("Directory".equals(entry.getValue()[0]) ? "/tree/main/"
                    : "/blob/main/") + dir + entry.getKey();
            html.append("<div role=\"row\"><svg aria-label=\"").append(entry.getValue()[0]).append("\"></svg>")
                    .append("<a class=\"js-navigation-open\" title=\"").append(entry.getKey()).append("\" href=\"")
                    .append(href).append("\">").append(entry.getKey()).append("</a>")
                    .append("<relative-time datetime=\"").append(entry.getValue()[1]).append("\"></relative-time></div>\n");
        }
        send(ex, 200, "text/html", html.append("</div></body></html>").toString());
    }

    protected interface Api {
        void handle(HttpExchange ex, Map<String, String> query, String path) throws IOException;
    }

    protected HttpHandler guard(Api api) {
        return ex -> {
            try {
                api.handle(ex, query(ex), ex.getRequestURI().getPath());
            } catch (RuntimeException e) {
                json(ex, 400, error("error", String.valueOf(e.getMessage())));
            } finally {
                ex.close();
            }
        };
    }

    protected static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // the records whose field (or whole text, when field is null) holds the text, case aside; all when text is empty
    protected static JsonArray matching(JsonArray records, String field, String text) {
        JsonArray found = new JsonArray();
        for (JsonElement record : records) {
            // Matching is a plain case-insensitive substring test over the field or the record's
            // whole JSON, so Shodan and Censys query syntax (field filters such as port:22,
            // boolean operators) is not parsed. Such a query matches only records whose JSON
            // contains it literally, and a query of "ip" matches every record with an "ip" key.
            String value = field == null ? record.toString() : text(record.getAsJsonObject().get(field));
            if (text == null || text.isEmpty() || value.toLowerCase().contains(text.toLowerCase())) {
                found.add(record);
            }
        }
        return found;
    }

    protected static JsonArray slice(JsonArray items, int from, int count) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(items.size(), (long) from + count); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    protected static int number(String value, int defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    protected static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    protected static JsonObject error(String name, String message) {
        JsonObject error = new JsonObject();
        error.addProperty(name, message);
        return error;
    }

    protected static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json", body.toString());
    }

    protected static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
