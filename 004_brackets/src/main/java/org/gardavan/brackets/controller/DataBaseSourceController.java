/*
 * Handles database-category data sources under /dbSource. It covers create, update, single and
 * batch delete, a name check, listing, detail, connection tests, descriptor metadata, logos and
 * graph links. Most handlers call DatabaseSourceService, always passing the same literal as the
 * first argument. Metadata is built from the static DataSourceDescriptorRegister and localized
 * through SrvxI18nTextService. Logos come from LogoService and links from GraphSourceService. The
 * list and metadata endpoints read the caller's language from the "I18n" request header.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;
import com.google.gson.Gson;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.graph.Graph;
import org.gardavan.brackets.service.DatabaseSourceService;
import org.gardavan.brackets.service.GraphSourceService;
import org.gardavan.brackets.service.LogoService;
import org.gardavan.brackets.utils.BracketsDataSourceI18nMessageResource;
import org.gardavan.brackets.utils.DataSourceDescriptorUtils;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.srvx.dto.SrvxI18nTextDto;
import org.gardavan.srvx.service.SrvxI18nTextService;
import org.gardavan.util.xml.XmlAccessException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 关系型数据
 */
@Api(tags = {"数据库源管理模块"})
@RequestMapping("/dbSource")
@RestController
@ApiSupport(order = 0)
public class DataBaseSourceController extends BaseController {

    @Autowired
    Gson gson;
    @Autowired
    LogoService logoService;
    @Autowired
    SrvxI18nTextService i18nTextService;

    @Autowired
    GraphSourceService graphSourceManager;

    // Injected through the constructor and final, unlike the field-injected collaborators, so it
    // is set before any handler can run.
    private final DatabaseSourceService databaseSourceService;

    public DataBaseSourceController(DatabaseSourceService databaseSourceService) {
        this.databaseSourceService = databaseSourceService;
    }

    @ApiOperation(value = "创建数据源", response = BracketSourceDto.class)
    @PostMapping
    @ApiOperationSupport(order = 1)
    public ResponseEntity<BracketSourceDto> createDataSource(@ApiParam("dtoBracketSource") @RequestBody BracketSourceDto bracketSourceDto, HttpServletRequest request) {
        // The local is replaced with the service's return value, so the response carries what the
        // service produced rather than the raw request body.
        bracketSourceDto = databaseSourceService.create("", bracketSourceDto);
        return ok(bracketSourceDto);
    }

    @ApiOperation(value = "查看数据源名称是否已存在")
    @GetMapping("/exits")
    @ApiOperationSupport(order = 8)
    public ResponseEntity<Map<String, Boolean>> exits(@ApiParam("数据源实体") @RequestParam String name) {
        // The boolean is wrapped in a map so the JSON body is an object with a single "exits" key,
        // for example {"exits": true}.
        Map<String, Boolean> result = new HashMap<>();
        result.put("exits", databaseSourceService.exits("", name));
        return ok(result);
    }

    @ApiOperation(value = "删除数据源")
    @DeleteMapping("/{id}")
    @ApiOperationSupport(order = 2)
    public ResponseEntity<BracketSourceDto> deleteDataSource(HttpServletRequest request, @ApiParam(value = "id", required = true) @PathVariable String id) {
        return ok(databaseSourceService.delete("", id));
    }

    @ApiOperation(value = "批量删除数据源")
    @DeleteMapping("/batch")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<List<BracketSourceDto>> batchDeleteDataSource(HttpServletRequest request, @RequestBody List<String> ids) {
        // The list is sized to the request. Each id is deleted in turn, so the results follow the
        // request order. A duplicate id is passed to delete a second time, and an empty list gives
        // an empty result. If one delete throws, nothing in this method undoes the deletes already
        // made.
        List<BracketSourceDto> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(databaseSourceService.delete("", id));
        }
        return ok(result);
    }

    @ApiOperation(value = "修改数据源")
    @PutMapping("/{id}")
    @ApiOperationSupport(order = 4)
    public ResponseEntity<BracketSourceDto> updateDataSource(@ApiParam("id") @PathVariable String id, HttpServletRequest request, @RequestBody BracketSourceDto bracketSourceDto) {
        bracketSourceDto = databaseSourceService.update("", id, bracketSourceDto);
        return ok(bracketSourceDto);
    }

    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "查询所有db数据源", response = List.class)
    @GetMapping("/list")
    public ResponseEntity<List<BracketSourceDto>> list(HttpServletRequest request) {
        // If the header is absent, getHeader returns null and that null is passed on to the
        // service unchanged.
        String lang = request.getHeader("I18n");
        List<BracketSourceDto> list = databaseSourceService.list("", DataSourceCategory.DATABASE, lang);
        return ok(list);
    }

    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "测试数据源连接状态", notes = "获取数据源连接状态", response = BracketSourceDto.class)
    @PostMapping("/status")
    public ResponseEntity<BracketSourceDto> getConnectionStatus(@ApiParam("数据源实体") @RequestBody BracketSourceDto bracketSourceDto) throws IOException {
        // The test runs on the posted DTO without loading a stored source. The same instance is
        // returned, so the caller sees only the changes the service makes on that object.
        databaseSourceService.testConnStat(bracketSourceDto);
        return ok(bracketSourceDto);
    }

    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "通过数据源ID测试数据源连接状态", notes = "通过数据源ID测试数据源连接状态", response = Boolean.class)
    @PostMapping("/status/{id}")
    public ResponseEntity<BracketSourceDto> getConnectionStatusBySourceId(@ApiParam("数据源实体") @PathVariable(name = "id", required = true) String id) throws IOException {
        // Unlike the POST-body variant, this returns the DTO the service produces for the stored
        // source with this id.
        BracketSourceDto dto = databaseSourceService.testConnStat(id);
        return ok(dto);
    }

    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "查看数据源详情", notes = "查看数据源详情")
    @GetMapping("/{id}")
    public ResponseEntity<BracketSourceDto> detail(@ApiParam("数据源实体") @PathVariable(name = "id", required = true) String id) {
        BracketSourceDto dto = databaseSourceService.detail(id);
        return ok(dto);
    }

    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "获取数据源metadata", notes = "获取数据源metadata", response = String.class)
    @GetMapping("/metadata")
    public ResponseEntity<List<BracketSourceDescriptorVo>> getMetadata(HttpServletRequest request) throws XmlAccessException {
        String lang = request.getHeader("I18n");
        // Only source types registered under the DATABASE category are described. Each descriptor
        // becomes a VO whose alias is localized in the loop.
        List<String> sourceTypes = DataSourceDescriptorRegister.getSourceTypes(DataSourceCategory.DATABASE);
        List<BracketSourceDescriptorVo> list = new LinkedList<>();
        for (String sourceType : sourceTypes) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(sourceType);
            BracketSourceDescriptorVo vo = DataSourceDescriptorUtils.sourceDescriptor2Vo(dataSourceDescriptor);
            // The lookup key is the descriptor's name. When no text exists for that language and
            // key, the alias keeps whatever sourceDescriptor2Vo set.
            SrvxI18nTextDto srvxI18nTextDto = this.i18nTextService.get(lang, dataSourceDescriptor.getName());
            if (null != srvxI18nTextDto) {
                vo.setAlias(srvxI18nTextDto.getText());
            }
            // A new array of the same length receives a formatted copy of each type in order; for
            // example, three types give three formatted strings. The VO's array is then replaced,
            // not edited in place.
            String[] types = new String[vo.getTypes().length];
            for (int i = 0; i < vo.getTypes().length; i++) {
                types[i] = BracketsDataSourceI18nMessageResource.format(vo.getTypes()[i]);
            }
            vo.setTypes(types);
            list.add(vo);
        }
        return ok(list);
    }

    @ApiOperation(value = "查看数据源logo", response = BracketSourceDto.class)
    @GetMapping("/logo/{sourceType}")
    @ApiOperationSupport(order = 10)
    public ResponseEntity<Map<String, String>> logo(@ApiParam("数据源类型") @PathVariable(name = "sourceType", required = true) String sourceType) {
        // The logo string is wrapped in a map so the JSON body is an object with a single "logo"
        // key.
        String base64 = logoService.getLogo(sourceType);
        Map<String, String> result = new HashMap<>();
        result.put("logo", base64);
        return ok(result);
    }

    @ApiOperationSupport(order = 11)
    @ApiOperation("通过节点 查询相关链路")
    @GetMapping("/links/{id}")
    public ResponseEntity<List<Graph>> graphs(@PathVariable(name = "id", required = true) String id,
                                              @ApiParam("顶点ID") @RequestParam(name = "vertexId") String vertexId, @ApiParam("数据对象url") @RequestParam String url) {
        // The service takes url first, then the source id and the vertex id, which is a different
        // order from the handler's parameters.
        List<Graph> list = graphSourceManager.getGraphs(url, id, vertexId);
        return ok(list);
    }
}
