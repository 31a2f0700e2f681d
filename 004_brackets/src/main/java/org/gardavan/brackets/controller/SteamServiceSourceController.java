/*
 * Serves the /steam REST endpoints for stream-service data sources: listing, creating, updating,
 * single and batch deletion, connection tests, channel lookup and descriptor metadata. The list,
 * create, update and delete calls go to SteamServiceSourceService with an empty string as the
 * first argument. Listing and metadata read a language code from the I18n request header. Metadata
 * is built from the static DataSourceDescriptorRegister for the STREAMSERVICE category, then
 * localized: the alias comes from SrvxI18nTextService, and each type string is formatted by
 * BracketsDataSourceI18nMessageResource.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.service.SteamServiceSourceService;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 此为流服务数据源api
 */
@Api(tags = "流服务数据源")
@RequestMapping("/steam")
@RestController
@ApiSupport(order = 11)
public class SteamServiceSourceController extends BaseController {
    /**
     * Service behind the list, create, update, delete, connection-test and channel endpoints.
     */
    @Autowired
    SteamServiceSourceService steamServiceSourceService;

    /**
     * Text lookup used by getMetadata to replace a descriptor's alias with its translated name.
     */
    @Autowired
    SrvxI18nTextService i18nTextService;

    @ApiOperation(value = "查询所有流服务", response = List.class)
    @GetMapping(value = "/list")
    @ApiOperationSupport(order = 1)
    public ResponseEntity<List<BracketSourceDto>> query(HttpServletRequest request) {
        // When the I18n header is absent, lang is null and is passed on as is.
        String lang = request.getHeader("I18n");
        // Only sources of the STREAMSERVICE category are requested.
        List<BracketSourceDto> list = steamServiceSourceService.list("", DataSourceCategory.STREAMSERVICE, lang);
        return ok(list);
    }

    @ApiOperation(value = "创建流服务", response = BracketSourceDto.class)
    @PostMapping
    @ApiOperationSupport(order = 2)
    public ResponseEntity<BracketSourceDto> createDataSource(HttpServletRequest request,
                                                             @ApiParam("文件系统") @RequestBody BracketSourceDto bracketSourceDto) {
        return ok(steamServiceSourceService.create("", bracketSourceDto));
    }

    @ApiOperation("删除流服务")
    @DeleteMapping("/{id}")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<BracketSourceDto> deleteDataSource(HttpServletRequest request, @ApiParam(value = "id", required = true)
    @PathVariable String id) {
        // Returns whatever DTO the service reports for the deleted id.
        return ok(steamServiceSourceService.delete("", id));
    }

    @ApiOperation("修改流服务")
    @PutMapping(value = "/{id}")
    @ApiOperationSupport(order = 4)
    public ResponseEntity<BracketSourceDto> updateDataSource(HttpServletRequest request, @ApiParam("id") @PathVariable String id, @RequestBody BracketSourceDto bracketSourceDto) {
        return ok(steamServiceSourceService.update("", id, bracketSourceDto));
    }

    @ApiOperation("批量删除流服务")
    @DeleteMapping(value = "/batch")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<List<BracketSourceDto>> batchDeleteDataSource(HttpServletRequest request, @RequestBody List<String> ids) {
        // The list is presized to the number of ids. Deletes run one at a time in request order,
        // so result[i] belongs to ids[i]. An empty id list makes no service calls and returns an
        // empty list. If one delete throws, the deletes already made in this loop have already
        // been issued.
        List<BracketSourceDto> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(steamServiceSourceService.delete("", id));
        }
        return ok(result);
    }

    @ApiOperation(value = "测试流服务连接状态", notes = "获取文件系统连接状态", response = Boolean.class)
    @RequestMapping(value = "/status", method = RequestMethod.POST)
    @PostMapping
    @ApiOperationSupport(order = 5)
    public ResponseEntity<BracketSourceDto> getConnectionStatus(@ApiParam("文件系统实体") @RequestBody BracketSourceDto bracketSourceDto) throws IOException {
        // Tests the connection described by the request body, then echoes that same body object
        // back.
        steamServiceSourceService.testConnStat(bracketSourceDto);
        return ok(bracketSourceDto);
    }

    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "通过数据源ID测试流服务连接状态", notes = "通过数据源ID测试流服务连接状态", response = Boolean.class)
    @PostMapping(value = "/status/{id}")
    public ResponseEntity<BracketSourceDto> getConnectionStatusBySourceId(@ApiParam("数据源id") @PathVariable(name = "id", required = true) String id) throws IOException {
        // Looks up the stored source by id and returns the DTO produced by the service's test.
        BracketSourceDto dto = steamServiceSourceService.testConnStat(id);
        return ok(dto);
    }

    @ApiOperation(value = "获取数据源metadata", notes = "获取数据源metadata", response = String.class)
    @GetMapping(value = "/metadata")
    @ApiOperationSupport(order = 7)
    public ResponseEntity<List<BracketSourceDescriptorVo>> getMetadata(HttpServletRequest request) throws XmlAccessException {
        String lang = request.getHeader("I18n");
        // Produces one view object per registered stream-service source type, in the order the
        // register returns them, kept by the LinkedList.
        List<String> sourceTypes = DataSourceDescriptorRegister.getSourceTypes(DataSourceCategory.STREAMSERVICE);
        List<BracketSourceDescriptorVo> list = new LinkedList<>();
        for (String sourceType : sourceTypes) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(sourceType);
            BracketSourceDescriptorVo vo = DataSourceDescriptorUtils.sourceDescriptor2Vo(dataSourceDescriptor);
            // The translation is keyed by the header language and the descriptor name. When none
            // is found, the alias set by sourceDescriptor2Vo stays unchanged.
            SrvxI18nTextDto srvxI18nTextDto = i18nTextService.get(lang, dataSourceDescriptor.getName());
            if (srvxI18nTextDto != null) {
                vo.setAlias(srvxI18nTextDto.getText());
            }
            // A new array of the same length replaces each type string with its formatted message.
            // For example, types [x, y] become [format(x), format(y)].
            String[] types = new String[vo.getTypes().length];
            for (int i = 0; i < vo.getTypes().length; i++) {
                types[i] = BracketsDataSourceI18nMessageResource.format(vo.getTypes()[i]);
            }
            vo.setTypes(types);
            list.add(vo);
        }
        return ok(list);
    }

    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "查看全部channel", notes = "查看全部channel", response = Boolean.class)
    @GetMapping(value = "/channel/{id}")
    public ResponseEntity<List<DataObject>> getChannels(@ApiParam("数据源id") @PathVariable(name = "id", required = true) String id) throws IOException {
        // Returns the channel objects the service finds for the stored source with this id.
        List<DataObject> channels = steamServiceSourceService.getChannels(id);
        return ok(channels);
    }

}
