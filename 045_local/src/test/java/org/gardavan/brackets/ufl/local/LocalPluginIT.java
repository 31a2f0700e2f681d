/*
 * Integration test that starts the packaged program, installs the plugin zip and drives the "lfs"
 * local file source type over HTTP, checking each effect on a "disk" folder under the runner's
 * directory. All tests share the static runner and disk folder set up once in install().
 * OrderAnnotation runs the @Order(1) test first. Tests without @Order get JUnit's default order
 * value, between 1 and Integer.MAX_VALUE - 1, so they run next; the restart test and then the
 * final tree test end the run. The first test deletes and reinstalls the plugin, so later tests
 * depend on it leaving the plugin installed.
 */
package org.gardavan.brackets.ufl.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.gardavan.brackets.it.BracketsRunner;
import org.gardavan.brackets.listener.BracketsSyncActionAdapter;
import org.gardavan.brackets.remote.ResourceSpaceSyncService;
import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The 045 plugin zip installed into the packaged program, every job driven over HTTP on folders of the disk. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalPluginIT {
    /**
     * Parameter XML sent as xmlConfiguration with every source body built by source().
     */
    static final String XML = "<parameters><group name=\"general\" c_Compox=\"sightx-tab\">"
            + "<group name=\"connectionSettings\"/></group></parameters>";
    /**
     * Used only to turn a source body into a JSON string for a raw send.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by every test; installedPluginIsBackAfterRestart replaces it with a runner on the
     * same directory.
     */
    static BracketsRunner app;
    /**
     * Resolved with toRealPath so the baseDir strings sent, and compared against later, have
     * symbolic links already resolved.
     */
    static Path disk;

    @BeforeAll
    static void install() throws Exception {
        app = BracketsRunner.start();
        // Installation must answer 200 before any test runs; otherwise the whole class fails here.
        assertEquals(200, app.installPlugin().statusCode());
        disk = Files.createDirectories(app.dir().resolve("disk")).toRealPath();
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Map.of gives an immutable map, so callers that add fields, such as the alias update, copy it
     * into a HashMap first.
     */
    static Map<String, Object> source(String name, Path baseDir) {
        return Map.of("name", name, "sourceType", "lfs", "sourceCategory", "FILESYSTEM",
                "baseDir", baseDir.toString(), "xmlConfiguration", XML, "group", Map.of("id", "003002"));
    }

    /** A source on a new folder of the disk; its id. */
    static String createSource(String name) throws Exception {
        // createDirectories does not fail when the folder already exists. Each test uses its own
        // name, so sources never share a folder.
        Path folder = Files.createDirectories(disk.resolve(name));
        return app.call("POST", "/fileSource", source(name, folder)).get("id").asText();
    }

    /**
     * Form-encodes a path for a query parameter, e.g. q("/a/b") gives "%2Fa%2Fb", so slashes and
     * dots reach the server as data.
     */
    static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Sorting makes assertions independent of server order, e.g. ["hello.txt","b","empty.txt"]
     * becomes ["b","empty.txt","hello.txt"].
     */
    static List<String> names(JsonNode array, String field) {
        List<String> names = new ArrayList<>();
        array.forEach(node -> names.add(node.get(field).asText()));
        Collections.sort(names);
        return names;
    }

    @Test
    @Order(1)
    void pluginIsListedHelpedAndDeletedOnlyWithoutSources() throws Exception {
        JsonNode plugins = app.call("GET", "/plugin/metadata", null);
        assertEquals(List.of("lfs"), names(plugins, "name"));
        assertTrue(app.get("/plugin/help?type=lfs").body().contains("<h1>Local file system</h1>"));

        String id = createSource("held");
        // A plugin that a source still uses must be refused, and this call expects a 500.
        assertEquals(500, app.send("DELETE", "/plugin/" + plugins.get(0).get("id").asText(), null).statusCode());
        // Removing the only source lets the plugin delete that follows succeed, leaving an empty
        // metadata list.
        app.call("DELETE", "/fileSource/" + id, null);
        app.call("DELETE", "/plugin/" + plugins.get(0).get("id").asText(), null);
        assertEquals(0, app.call("GET", "/plugin/metadata", null).size());
        assertEquals(200, app.installPlugin().statusCode());
        // The second install is an upgrade: the list stays at one plugin and help is still served.
        assertEquals(200, app.installPlugin().statusCode()); // again, as an upgrade: one plugin, one help
        assertEquals(1, app.call("GET", "/plugin/metadata", null).size());
        assertTrue(app.get("/plugin/help?type=lfs").body().contains("<h1>Local file system</h1>"));

        Path zip = Path.of(System.getProperty("plugin.zip"));
        // Same file name as the original zip, in its own folder, so the upload replaces the
        // installed plugin rather than adding another.
        Path twoHelps = Files.createDirectories(app.dir().resolve("twoHelps")).resolve(zip.getFileName());
        // Rebuilds the zip entry by entry, adding a copy of the help document under a second name.
        try (ZipFile in = new ZipFile(zip.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(twoHelps))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                // Fresh entries carry only the name, so ZipOutputStream computes sizes and CRC
                // itself instead of reusing values from the source entry.
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
                if (entry.getName().endsWith("helps/lfs.md")) { // a second help document beside the first
                    out.putNextEntry(new ZipEntry(entry.getName().replace("lfs.md", "more.md")));
                    in.getInputStream(entry).transferTo(out);
                }
            }
        }
        // Uploading the two-help zip twice must succeed both times and still serve the lfs help
        // page.
        assertEquals(200, app.upload("/plugin/upload", twoHelps).statusCode());
        assertEquals(200, app.upload("/plugin/upload", twoHelps).statusCode());
        assertTrue(app.get("/plugin/help?type=lfs").body().contains("<h1>Local file system</h1>"));
    }

    @Test
    void typeCatalogueAndLogo() throws Exception {
        assertEquals(List.of("lfs"), names(app.call("GET", "/fileSource/metadata", null), "name"));
        String logo = app.call("GET", "/dbSource/logo/lfs", null).get("logo").asText();
        // The logo comes back Base64-encoded; decoded as UTF-8 it must be SVG text.
        assertTrue(new String(Base64.getDecoder().decode(logo), StandardCharsets.UTF_8).startsWith("<svg"));
    }

    @Test
    void sourceIsCreatedListedShownTestedUpdatedAndDeleted() throws Exception {
        String id = createSource("life");
        assertTrue(names(app.call("GET", "/fileSource/list", null), "name").contains("life"));
        assertEquals(disk.resolve("life").toString(), app.call("GET", "/dbSource/" + id, null).get("baseDir").asText());
        // Settings not yet saved are tested from a body, and then the saved source is tested by
        // id.
        app.call("POST", "/fileSource/status", source("probe", disk));
        app.call("POST", "/fileSource/status/" + id, null);
        // Copied into a HashMap because the map from source() is immutable and needs the alias
        // added.
        Map<String, Object> update = new java.util.HashMap<>(source("life", disk.resolve("life")));
        update.put("alias", "Life");
        app.call("PUT", "/fileSource/" + id, update);
        assertEquals("Life", app.call("GET", "/dbSource/" + id, null).get("alias").asText());
        app.call("DELETE", "/fileSource/" + id, null);
        assertFalse(names(app.call("GET", "/fileSource/list", null), "name").contains("life"));
    }

    @Test
    void testedSettingsStayOutOfTheSourceSavedUnderTheirName() throws Exception {
        app.call("POST", "/fileSource/status", source("tried", disk));
        // Same name, but the folder "none" does not exist, so this probe must not answer 200.
        assertNotEquals(200, app.send("POST", "/fileSource/status", JSON.writeValueAsString(source("tried", disk.resolve("none")))).statusCode());
        // Creating "tried" after the two probes shows that neither probe saved a source under that
        // name.
        String id = createSource("tried");
        Files.writeString(disk.resolve("tried/mine.txt"), "mine");
        // A file written straight to disk appears in the source's root listing.
        assertEquals(List.of("mine.txt"), names(app.call("GET", "/fileSource/" + id + "/list?fileType=ALL&path=" + q("/"), null), "name"));
    }

    @Test
    void configurationFilesAreKeptPerSource() throws Exception {
        String id = createSource("conf");
        Path file = Files.writeString(app.dir().resolve("core-site.xml"), "<configuration/>");
        // Uploaded under the source's id, so the config list for that id returns just this file.
        assertEquals(200, app.upload("/fileSource/config/" + id + "/upload", file).statusCode());
        JsonNode configs = app.call("POST", "/fileSource/config/" + id + "/list", null);
        assertEquals(List.of("core-site.xml"), names(configs, "fileName"));
        String configId = configs.get(0).get("id").asText();
        // Download by the config file's own id returns the exact bytes uploaded.
        assertEquals("<configuration/>", new String(app.download("/fileSource/config/" + configId).body(), StandardCharsets.UTF_8));
        app.call("DELETE", "/fileSource/config/" + configId, null);
        // After deletion the per-source list is empty.
        assertEquals(0, app.call("POST", "/fileSource/config/" + id + "/list", null).size());
    }

    @Test
    void everyFileOperationReachesTheDisk() throws Exception {
        String id = createSource("ops");
        Path base = disk.resolve("ops");
        String s = "/fileSource/" + id;
        app.call("POST", s + "/mkdir?target=" + q("/a/b"), null);
        app.call("POST", s + "/createFile?name=" + q("/a/empty.txt"), null);
        Path local = Files.writeString(app.dir().resolve("hello.txt"), "hello");
        assertEquals(200, app.upload(s + "/upload?path=" + q("/a"), local).statusCode());
        // wholly=true with size=0 and the bare call below both return the whole five-byte file.
        assertEquals("hello", app.call("GET", s + "/openFile?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        // Hex view of the same bytes: h=68, e=65, l=6c, l=6c, o=6f.
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?wholly=true&size=0&name=" + q("/a/hello.txt"), null).get("data").asText());
        assertEquals("hello", app.call("GET", s + "/openFile?name=" + q("/a/hello.txt"), null).get("data").asText());
        assertEquals("68656c6c6f", app.call("GET", s + "/openFile/hex?name=" + q("/a/hello.txt"), null).get("data").asText());
        assertArrayEquals("hello".getBytes(), app.download(s + "/download?name=" + q("/a/hello.txt")).body());
        // Copy, then rename the copy, then move it into b. hello.txt stays put and the chain ends
        // as a/b/moved.txt.
        app.call("GET", s + "/copy?original=" + q("/a/hello.txt") + "&target=" + q("/a/copy.txt"), null);
        app.call("GET", s + "/rename?original=" + q("/a/copy.txt") + "&target=" + q("/a/renamed.txt"), null);
        app.call("GET", s + "/move?original=" + q("/a/renamed.txt") + "&target=" + q("/a/b/moved.txt"), null);
        assertEquals("hello", Files.readString(base.resolve("a/b/moved.txt")));
        // copy.txt and renamed.txt no longer exist, and moved.txt sits inside b, so /a holds
        // exactly three entries.
        assertEquals(List.of("b", "empty.txt", "hello.txt"), names(app.call("GET", s + "/list?fileType=ALL&path=" + q("/a"), null), "name"));
        app.call("DELETE", s + "/delete?name=" + q("/a/empty.txt"), null);
        // The batch delete takes its paths as a JSON list body.
        app.call("DELETE", s + "/delete/batch", List.of("/a/hello.txt", "/a/b/moved.txt"));
        // Deleting /a also removes the empty b, so the source folder ends with no entries.
        app.call("DELETE", s + "/dir/delete?name=" + q("/a"), null);
        assertEquals(0, Files.list(base).count());
    }

    @Test
    void textIsOpenedInTheAskedCharset() throws Exception {
        String s = "/fileSource/" + createSource("charset");
        // Written as GBK bytes, so a UTF-8 read would not give back these characters.
        Files.write(disk.resolve("charset/gbk.txt"), "数据源".getBytes("GBK"));
        // The charset parameter must apply to both the partial read and the whole read below.
        assertEquals("数据源", app.call("GET", s + "/openFile?charset=GBK&name=" + q("/gbk.txt"), null).get("data").asText());
        assertEquals("数据源", app.call("GET", s + "/openFile?charset=GBK&wholly=true&name=" + q("/gbk.txt"), null).get("data").asText());
    }

    @Test
    void pathsLeavingTheSourceAreRefused() throws Exception {
        String id = createSource("jail");
        // Written beside the source folder, not inside it, so it can only be reached by escaping.
        Files.writeString(disk.resolve("secret.txt"), "secret");
        // "/../secret.txt" resolves to disk/secret.txt, one level above the source root.
        assertNotEquals(200, app.get("/fileSource/" + id + "/openFile?wholly=true&size=0&name=" + q("/../secret.txt")).statusCode());
        // "/x/../../out" normalizes to "../out", again outside the source, and nothing may be
        // created there.
        assertNotEquals(200, app.send("POST", "/fileSource/" + id + "/mkdir?target=" + q("/x/../../out"), null).statusCode());
        assertFalse(Files.exists(disk.resolve("out")));
    }

    @Test
    void uploadOverwritesOnlyWhenAsked() throws Exception {
        String s = "/fileSource/" + createSource("over");
        Path local = Files.writeString(app.dir().resolve("same.txt"), "one");
        // An empty path uploads into the source root.
        assertEquals(200, app.upload(s + "/upload?path=", local).statusCode());
        Files.writeString(local, "two");
        // Same file name without overwrite is refused, and the file on disk keeps "one".
        assertNotEquals(200, app.upload(s + "/upload?path=", local).statusCode());
        assertEquals("one", Files.readString(disk.resolve("over/same.txt")));
        assertEquals(200, app.upload(s + "/upload?overwrite=true&path=", local).statusCode());
        assertEquals("two", Files.readString(disk.resolve("over/same.txt")));
    }

    @Test
    void listingKeepsTheAskedFileType() throws Exception {
        String id = createSource("kinds");
        Files.createDirectories(disk.resolve("kinds/dir"));
        Files.writeString(disk.resolve("kinds/file.csv"), "a,b");
        // Prefix ending in "fileType=", completed by each call below with one type.
        String list = "/fileSource/" + id + "/list?path=" + q("/") + "&fileType=";
        // DIRECTORY returns only folders, FILE only files, and ALL returns both.
        assertEquals(List.of("dir"), names(app.call("GET", list + "DIRECTORY", null), "name"));
        assertEquals(List.of("file.csv"), names(app.call("GET", list + "FILE", null), "name"));
        assertEquals(List.of("dir", "file.csv"), names(app.call("GET", list + "ALL", null), "name"));
    }

    @Test
    void resourceSpaceSyncThroughTheListenerMakesAndDropsItsFolder() throws Exception {
        // Source whose folder the resource-space sync writes into.
        createSource("sengee_fs_settings");
        // A separate non-web Spring context, given the running program's URL as
        // brackets.remote.url.
        try (ConfigurableApplicationContext client = new SpringApplicationBuilder(SyncClient.class)
                .web(WebApplicationType.NONE).properties("brackets.remote.url=" + app.url()).run()) {
            BracketsSyncActionAdapter adapter = client.getBean(BracketsSyncActionAdapter.class);
            // Creating space s1 yields an entity named after the source plus "_s1" and a folder
            // rs_s1 inside the source folder.
            List<EntityObject> made = adapter.onCreateResourceSpace("s1", "space", Map.of("userName", "tester"));
            assertTrue(made.stream().anyMatch(e -> "sengee_fs_settings_s1".equals(e.getName())));
            assertTrue(Files.isDirectory(disk.resolve("sengee_fs_settings/rs_s1")));
            // Deleting the space returns a non-empty result and removes the rs_s1 folder.
            assertFalse(adapter.onDeleteResourceSpace("s1", "space", Map.of("userName", "tester")).isEmpty());
            assertFalse(Files.exists(disk.resolve("sengee_fs_settings/rs_s1")));
            assertNull(adapter.onDeleteResourceSpace("s1", "space", Map.of("userName", "tester"))); // again: nothing left
        }
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void installedPluginIsBackAfterRestart() throws Exception {
        // State made before the restart, for remoteObjectTreeOfTheSource to read afterwards.
        String id = createSource("again");
        Files.writeString(disk.resolve("again/kept.txt"), "kept");
        Path conf = Files.writeString(app.dir().resolve("again.properties"), "a=1");
        assertEquals(200, app.upload("/fileSource/config/" + id + "/upload", conf).statusCode());
        // Closes the program, then starts a new runner on the same directory so installed plugins
        // and saved sources must come back from disk.
        app.close();
        app = new BracketsRunner(app.dir());
        assertEquals(List.of("lfs"), names(app.call("GET", "/plugin/metadata", null), "name"));
    }

    /** After the restart: the source "again", with its configuration file, not opened yet. */
    @Test
    @Order(Integer.MAX_VALUE)
    void remoteObjectTreeOfTheSource() throws Exception {
        // Created after the restart while the program runs, so the listing below reads the disk
        // live.
        Files.createDirectories(disk.resolve("again/dir"));
        // Thirty-one calls in all, and each one must list exactly dir and kept.txt.
        for (int i = 0; i <= 30; i++) { // more calls than the pool holds sources: each gives its source back
            assertEquals(List.of("dir", "kept.txt"), names(app.call("GET", "/dataSource/configuration/objects?datasourceName=again", null), "name"));
        }
    }

    /**
     * Minimal client context: Feign with Jackson message conversion, scanning only the
     * ResourceSpaceSyncService client.
     */
    @ImportAutoConfiguration({ FeignAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class,
            JacksonAutoConfiguration.class })
    @EnableFeignClients(clients = ResourceSpaceSyncService.class)
    static class SyncClient {
        @Bean
        BracketsSyncActionAdapter bracketsSyncActionAdapter() {
            // Built directly as a bean so the test can fetch it from the client context.
            return new BracketsSyncActionAdapter();
        }
    }
}
