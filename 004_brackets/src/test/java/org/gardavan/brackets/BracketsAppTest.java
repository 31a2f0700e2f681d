package org.gardavan.brackets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.ds.DatasourceFactoryBuilder;
import org.gardavan.brackets.dto.DataSourceDto;
import org.gardavan.brackets.fs.FileSystemSource;
import org.gardavan.brackets.remote.BracketRemoteService;
import org.gardavan.brackets.remote.BracketsRefreshService;
import org.gardavan.brackets.repository.BracketDoDescriptorRepository;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.util.DataSourceDescriptorUtils;
import org.gardavan.brackets.utils.AesUtil;
import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.common.RefreshDto;
import org.gardavan.util.encrypt.AesSecurity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The jobs of the program that need no plugin, through its REST API. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:brackets;DB_CLOSE_DELAY=-1", "jarGate.path=target/it/lib",
        "jarGate.tmp.path=target/it/tmp", "plugin.upload.path=target/it/plugin"})
@AutoConfigureMockMvc
class BracketsAppTest {

    static final String CONFIG = "<parameters><group name=\"general\"><group name=\"connectionSettings\">"
            + "<parameter name=\"encrypt\" value=\"true\"/><parameter name=\"password\" value=\"%s\"/></group></group></parameters>";

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    ApplicationContext context;
    @Autowired
    DatasourceFactoryBuilder factoryBuilder;
    @Autowired
    BracketSourceRepository sourceRepository;
    @Autowired
    BracketDoDescriptorRepository doDescriptorRepository;
    @LocalServerPort
    int port;

    JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String ? (String) body : mapper.writeValueAsString(body));
        }
        String text = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return text.isEmpty() ? null : mapper.readTree(text);
    }

    String create(String path, String category, String type, String group, String name) throws Exception {
        Map<String, Object> dto = Map.of("name", name, "sourceCategory", category, "sourceType", type,
                "group", Map.of("id", group), "xmlConfiguration", String.format(CONFIG, AesUtil.enCode("secret")));
        return call(post(path), dto).get("id").asText();
    }

    List<String> names(String path) throws Exception {
        List<String> names = new ArrayList<>();
        call(get(path + "/list"), null).forEach(n -> names.add(n.get("name").asText()));
        return names;
    }

    @Test
    void startCreatesTheRootAndTheResourceGroups() throws Exception {
        String[][] groups = {{"DataBaseGroup", "003001"}, {"FileSystemGroup", "003002"},
                {"SteamServiceGroup", "003003"}, {"AppGroup", "003004"}};
        for (String[] group : groups) {
            JsonNode roots = call(get("/group/root").param("groupType", group[0]), null);
            assertEquals(group[1], roots.get(0).get("id").asText());
        }
    }

    @Test
    void groupsAreCreatedUpdatedListedAndDeleted() throws Exception {
        String id = call(post("/group").param("parentId", "003001"), Map.of("name", "sales", "type", "DataBaseGroup")).get("id").asText();
        String id2 = call(post("/group").param("parentId", "003001"), Map.of("name", "hr", "type", "DataBaseGroup")).get("id").asText();
        call(put("/group/" + id), Map.of("name", "sales", "alias", "Sales"));
        JsonNode children = call(get("/group/003001/list").param("graphType", "DataBaseGroup"), null);
        assertEquals(2, children.size());
        assertTrue(children.toString().contains("\"alias\":\"Sales\""));
        call(delete("/group/" + id), null);
        call(delete("/group/batch"), List.of(Map.of("id", id2)));
        assertEquals(0, call(get("/group/003001/list").param("graphType", "DataBaseGroup"), null).size());
        Exception refused = assertThrows(Exception.class, () -> call(post("/group").param("parentId", "101"), Map.of("name", "x")));
        assertTrue(refused.getCause().getMessage().contains("101"));
    }

    @Test
    void sourcesAreTaggedAndFoundByTag() throws Exception {
        String owner = create("/dbSource", "DATABASE", "mysql", "003001", "tagged");
        call(post("/tag"), Map.of("name", "env", "value", "prod", "ownerId", owner));
        JsonNode tags = call(get("/tag").param("ownerId", owner), null);
        assertEquals("prod", tags.get(0).get("value").asText());
        assertEquals(owner, call(get("/tag/source").param("name", "env").param("value", "PROD"), null).get(0).get("id").asText());
        call(delete("/tag"), Map.of("id", tags.get(0).get("id").asText()));
        assertEquals(0, call(get("/tag").param("ownerId", owner), null).size());
    }

    @Test
    void schemaDescriptionsAreKeptByUrl() throws Exception {
        String url = "mysql://shop/test/Tables/orders";
        Map<String, Object> child = Map.of("name", "street", "type", "VARCHAR");
        call(post("/dataSchema"), Map.of("name", url, "columns", List.of(
                Map.of("name", "id", "type", "INT", "key", true, "precision", 10, "defaultValue", "0"),
                Map.of("name", "address", "type", "JSON", "childColumns", List.of(child)))));
        JsonNode columns = call(get("/dataSchema").param("url", url), null);
        assertEquals(2, columns.size());
        assertTrue(columns.toString().contains("\"childColumns\":[{\"name\":\"street\""));
        assertTrue(columns.toString().contains("\"defaultValue\":\"0\""));
        call(put("/dataSchema"), Map.of("name", url, "columns", List.of(Map.of("name", "code", "type", "BIGINT"))));
        assertEquals("code", call(get("/dataSchema").param("url", url), null).get(0).get("name").asText());
        mvc.perform(delete("/dataSchema").content(url)).andExpect(status().isOk());
        assertNull(doDescriptorRepository.findByUrl(url));
    }

    @Test
    void databaseSourcesKeepTheirPasswordEncrypted() throws Exception {
        String coded = AesUtil.enCode("secret");
        String id = create("/dbSource", "DATABASE", "mysql", "003001", "shop");
        String stored = sourceRepository.findById(id).get().getXmlConfiguration();
        assertTrue(stored.contains(AesSecurity.defaultInstantce.encrypt("secret".getBytes())));
        assertFalse(stored.contains(coded));
        assertTrue(call(get("/dbSource/" + id), null).get("xmlConfiguration").asText().contains(coded));
        assertTrue(names("/dbSource").contains("shop"));
        assertTrue(call(get("/dbSource/exits").param("name", "shop"), null).get("exits").asBoolean());
        call(put("/dbSource/" + id), Map.of("alias", "Shop", "xmlConfiguration", String.format(CONFIG, coded)));
        assertEquals("Shop", call(get("/dbSource/" + id), null).get("alias").asText());
        String id2 = create("/dbSource", "DATABASE", "mysql", "003001", "shop2");
        call(delete("/dbSource/" + id), null);
        call(delete("/dbSource/batch"), List.of(id2));
        assertFalse(call(get("/dbSource/exits").param("name", "shop"), null).get("exits").asBoolean());
        assertFalse(names("/dbSource").contains("shop2"));
    }

    /** A file system that needs no server: the program opens it when the source is created. */
    public static class QuietFileSystem extends FileSystemSource {
        public QuietFileSystem(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }

    @Test
    void fileSystemSourcesAreOpenedOnCreate() throws Exception {
        factoryBuilder.addFactory("quietfs", QuietFileSystem::new);
        String id = create("/fileSource", "FILESYSTEM", "quietfs", "003002", "disk");
        String id2 = create("/fileSource", "FILESYSTEM", "quietfs", "003002", "disk2");
        call(put("/fileSource/" + id), Map.of("alias", "Disk", "xmlConfiguration", String.format(CONFIG, AesUtil.enCode("x"))));
        assertTrue(call(get("/fileSource/list"), null).toString().contains("\"alias\":\"Disk\""));
        call(delete("/fileSource/" + id), null);
        call(delete("/fileSource/batch"), List.of(id2));
        assertTrue(names("/fileSource").isEmpty());
    }

    @Test
    void streamAndAppSourcesAreManaged() throws Exception {
        String[][] kinds = {{"/steam", "STREAMSERVICE", "003003"}, {"/app", "APPSYSTEM", "003004"}};
        for (String[] kind : kinds) {
            String id = create(kind[0], kind[1], "x", kind[2], "a" + kind[2]);
            String id2 = create(kind[0], kind[1], "x", kind[2], "b" + kind[2]);
            call(put(kind[0] + "/" + id), Map.of("alias", "A", "xmlConfiguration", String.format(CONFIG, AesUtil.enCode("x"))));
            assertTrue(call(get(kind[0] + "/list"), null).toString().contains("\"alias\":\"A\""));
            call(delete(kind[0] + "/" + id), null);
            call(delete(kind[0] + "/batch"), List.of(id2));
            assertTrue(names(kind[0]).isEmpty());
        }
    }

    static Map<String, Object> refreshed;

    /** A refresher as a plugin brings it; here on the program's class path. */
    public static class RecordingRefresher implements AccessTokenRefresher {
        @Override
        public AuthSettings refresh(AuthSettings authSettings, Map<String, Object> accountContext) {
            refreshed = accountContext;
            return authSettings;
        }
    }

    @Test
    void otherServicesReachTheRemoteApiThroughTheFeignClients() throws Exception {
        DataSourceDescriptorRegister.register(DataSourceDescriptorUtils.loadDataSourceDescriptorFromString(
                "<bracketsourcedescriptor><name>remotedb</name><category>DATABASE</category><types>RDB</types>"
                        + "</bracketsourcedescriptor>"));
        create("/dbSource", "DATABASE", "remotedb", "003001", "remote1");
        String url = "http://localhost:" + port;
        BracketRemoteService remote = new FeignClientBuilder(context).forType(BracketRemoteService.class, "remote").url(url).build();
        DataSourceDto dto = remote.xmlConfiguration("remote1");
        assertEquals("RDB", dto.getDescriptorType());
        assertTrue(dto.getXmlConfiguration().contains("connectionSettings"));
        List<DataSourceDto> list = remote.xmlConfigurations("remote", List.of(DataSourceCategory.DATABASE));
        assertEquals("remote1", list.get(0).getName());

        BracketsRefreshService refresh = new FeignClientBuilder(context).forType(BracketsRefreshService.class, "refresh").url(url).build();
        RefreshDto refreshDto = new RefreshDto();
        refreshDto.setAuthSettings(new AuthSettings());
        refreshDto.setRefreshClass(RecordingRefresher.class.getName());
        refreshDto.setDependencies(Collections.emptyList());
        refreshDto.setAccountContext(Map.of("user", "u1"));
        refresh.refresh(refreshDto);
        assertEquals(Map.of("user", "u1"), refreshed);
    }
}
