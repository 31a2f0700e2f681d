/*
 * Exposes REST endpoints under /app for data sources of the APPSYSTEM category, mostly by
 * delegating to AppSystemSourceService and turning its results into DTOs or value objects. The
 * create, update, delete, list and detail calls pass request data straight to the service. The
 * browsing endpoints (children, web data, element descriptor and REST data) take a datasource id
 * plus a url and reshape what the service returns: DataObject, GroupParameter, CompoxDescriptor or
 * PlRowSet output. The list and metadata endpoints read a language code from the custom I18n
 * request header, for the service query and for alias lookup. The only fields declared here are
 * the two injected services.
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
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.dto.AppDataObjectDto;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.service.AppSystemSourceService;
import org.gardavan.brackets.utils.BracketsDataSourceI18nMessageResource;
import org.gardavan.brackets.utils.DataSourceDescriptorUtils;
import org.gardavan.brackets.vo.BracketSourceDescriptorVo;
import org.gardavan.brackets.vo.ElementDescriptorVo;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.footstone.sightx.util.CompoxUtils;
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
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * APP系统的创建、修改、删除、查询
 *
 */
@Api(tags = "App系统模块")
@RequestMapping("/app")
@RestController
@ApiSupport(order = 10)
public class AppSystemSourceController extends BaseController {

    /**
     * Handles all persistence and source access for these endpoints; the controller only adapts
     * the inputs and outputs around it.
     */
    @Autowired
    AppSystemSourceService appSystemSourceService;

    /**
     * Used only by getMetadata, to look up a localized alias for each descriptor name.
     */
    @Autowired
    SrvxI18nTextService i18nTextService;

    @ApiOperation(value = "创建App数据源系统",
            response = BracketSourceDto.class)
    @PostMapping
    @ApiOperationSupport(order = 1)
    public ResponseEntity<BracketSourceDto> createDataSource(
            HttpServletRequest request,
            @ApiParam("App数据源")
            @RequestBody BracketSourceDto bracketSourceDto) {
        // The service result for the new source is wrapped by the ok helper inherited from
        // BaseController.
        return ok(appSystemSourceService.create("", bracketSourceDto));
    }

    @ApiOperation(value = "删除App系统")
    @DeleteMapping("/{id}")
    @ApiOperationSupport(order = 2)
    public ResponseEntity<BracketSourceDto> deleteDataSource(
            HttpServletRequest request,
            @ApiParam(value = "id",
                    required = true)
            @PathVariable String id) {
        return ok(appSystemSourceService.delete("", id));
    }

    @ApiOperation(value = "批量删除App系统")
    @DeleteMapping("/batch")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<List<BracketSourceDto>> batchDeleteDataSource(
            HttpServletRequest request, @RequestBody List<String> ids) {
        // Deletes one id at a time in request order, so each position in the result list matches
        // the same position in ids; if a delete throws, the loop stops and the remaining ids are
        // not attempted.
        List<BracketSourceDto> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(appSystemSourceService.delete("", id));
        }

        return ok(result);
    }

    @ApiOperation(value = "修改App系统")
    @PutMapping("/{id}")
    @ApiOperationSupport(order = 3)
    public ResponseEntity<BracketSourceDto> updateDataSource(HttpServletRequest request, @ApiParam("id")
    @PathVariable String id, @RequestBody BracketSourceDto bracketSourceDto) {
        // The id comes from the path and the body carries the new field values; both go to the
        // service unchanged.
        return ok(appSystemSourceService.update("", id, bracketSourceDto));
    }

    @ApiOperation(value = "查询所有App系统",
            response = List.class)
    @GetMapping("/list")
    @ApiOperationSupport(order = 4)
    public ResponseEntity<List<BracketSourceDto>> query(
            @ApiParam("principle")
            @RequestHeader(required = false) String principal,
            HttpServletRequest request
    ) {
        // The I18n header is optional, so lang is null when the client omits it, and it is
        // forwarded as is.
        String lang = request.getHeader("I18n");
        // principal comes from an optional request header and may also be null; only APPSYSTEM
        // sources are requested.
        List<BracketSourceDto> list = appSystemSourceService.list(principal,
                DataSourceCategory.APPSYSTEM, lang);

        return ok(list);
    }


    @ApiOperation(value = "获取数据源metadata",
            notes = "获取数据源metadata",
            response = String.class)
    @GetMapping("/metadata")
    @ApiOperationSupport(order = 7)
    public ResponseEntity<List<BracketSourceDescriptorVo>> getMetadata(HttpServletRequest request) throws XmlAccessException {
        String lang = request.getHeader("I18n");
        // Builds one descriptor VO for each source type registered under the APPSYSTEM category,
        // in the order the register returns them.
        List<String> sourceTypes = DataSourceDescriptorRegister.getSourceTypes(DataSourceCategory.APPSYSTEM);
        List<BracketSourceDescriptorVo> list = new LinkedList<>();
        for (String sourceType : sourceTypes) {
            DataSourceDescriptor dataSourceDescriptor = DataSourceDescriptorRegister.getDescriptor(sourceType);
            BracketSourceDescriptorVo vo = DataSourceDescriptorUtils.sourceDescriptor2Vo(dataSourceDescriptor);
            // The descriptor name serves as the i18n key; when no text exists for this language,
            // the alias produced by sourceDescriptor2Vo is kept.
            SrvxI18nTextDto srvxI18nTextDto = i18nTextService.get(lang, dataSourceDescriptor.getName());
            if (srvxI18nTextDto != null) {
                vo.setAlias(srvxI18nTextDto.getText());
            }

            /**
             * 国际化
             */
            String[] types = new String[vo.getTypes().length];
            // Each type label is passed through the message resource into a new array of the same
            // length, so entry i of the translated array matches entry i of the original.
            for (int i = 0; i <vo.getTypes().length; i++) {
                types[i] = BracketsDataSourceI18nMessageResource.format(vo.getTypes()[i]);
            }
            vo.setTypes(types);

            list.add(vo);
        }

        return ok(list);
    }

    @ApiOperation(value = "查看children",
            notes = "查看children",
            response = Integer.class)
    @GetMapping(value = "/{datasourceId}/children")
    @ResponseStatus
    @ApiOperationSupport(order = 11)
    public ResponseEntity<List<AppDataObjectDto>> children(
            @ApiParam("数据源id")
            @PathVariable String datasourceId,
            @ApiParam("url")
            @RequestParam(name = "url", required = false) String url,
            @ApiParam("name")
            @RequestParam(name = "name", required = false) String name,
            @RequestParam(name = "pageNum", required = false, defaultValue = "1") int pageNum,
            @RequestParam(name = "pageSize", required = false, defaultValue = "30") int pageSize
    ) throws IOException, XmlAccessException {
        // Out-of-range paging is corrected rather than rejected: pageNum 0 becomes 1, and pageSize
        // -5 becomes 30, the same value as the request default.
        if (pageNum < 1) {
            pageNum = 1;
        }
        if (pageSize < 1) {
            pageSize = 30;
        }
        List<DataObject> children;
        // StringUtils.isEmpty treats both a missing url and an empty string as absent, so either
        // selects the overload without a url; name is passed in both branches and may be null.
        if (StringUtils.isEmpty(url)) {
            children = appSystemSourceService.getChildren(datasourceId, name, pageNum, pageSize);
        } else {
            children = appSystemSourceService.getChildren(datasourceId, url, name, pageNum, pageSize);
        }

        // Each DataObject is converted one to one through appDataObject2Dto, keeping the order the
        // service returned.
        List<AppDataObjectDto> list = new ArrayList(children.size());
        for (DataObject dataObject : children)
            list.add(DataSourceDescriptorUtils.appDataObject2Dto(dataObject));
        return ok(list);
    }

    @ApiOperation(value = "查看WEB数据源data",
            notes = "查看WEB数据源data",
            response = Integer.class)
    @PostMapping(value = "/{datasourceId}/web/data")
    @ResponseStatus
    @ApiOperationSupport(order = 11)
    public ResponseEntity<List<AppDataObjectDto>> data(
            @ApiParam("数据源id")
            @PathVariable String datasourceId,
            @ApiParam("url")
            @RequestParam(name = "url", required = false) String url
    ) throws IOException {
        // url is optional here, so the service may receive null.
        List<DataObject> data = appSystemSourceService.getData(datasourceId, url);
        List<AppDataObjectDto> result = new ArrayList<>(data.size());
        for (DataObject dataObject: data) {
            // Keeps only the first object for each name, because the names already added are
            // collected again on every pass; for input names a, b, a the result holds a and b,
            // with url and type taken from the first a.
            List<String> collect = result.stream().map(AppDataObjectDto::getName).collect(Collectors.toList());
            if (collect.contains(dataObject.getName())) {
                continue;
            }
            // Only name, url and type are copied by hand here, not through appDataObject2Dto.
            AppDataObjectDto dataObjectDto = new AppDataObjectDto();
            dataObjectDto.setName(dataObject.getName());
            dataObjectDto.setUrl(dataObject.getUrl());
            dataObjectDto.setType(dataObject.getType());
            result.add(dataObjectDto);
        }
        return ok(result);
    }

    @ApiOperation(value = "查看elementDescriptor")
    @GetMapping(value = "/{datasourceId}/dataobj/element")
    @ResponseStatus
    public ResponseEntity<ElementDescriptorVo> parameters(
            @ApiParam("数据源id") @PathVariable String datasourceId,
            @ApiParam("url")
            @RequestParam(name = "url", required = true) String url

    ) throws IOException, XmlAccessException {

        ElementDescriptorVo elements = new ElementDescriptorVo();
        // The parameters are serialized to XML and returned as a string field rather than as
        // structured JSON.
        GroupParameter groupParameter = appSystemSourceService.getParameters(datasourceId, url);
        String parameters = ParameterUtils.toXmlString(groupParameter.getParameters());
        elements.setParameters(parameters);
        List<CompoxDescriptor> compoxes = appSystemSourceService.getCompoxes(datasourceId, url);
        // When the service returns no compoxes, setCompoxes is not called and the field keeps
        // whatever default ElementDescriptorVo gives it.
        if (compoxes != null && !compoxes.isEmpty()) {
            elements.setCompoxes(CompoxUtils.list2XmlString(compoxes));
        }
        // The total size comes from a third service call with the same datasource id and url.
        elements.setTotalSize(appSystemSourceService.getTotalSize(datasourceId, url));

        return ok(elements);
    }

    @ApiOperation(value = "查看Rest数据源data",
            notes = "查看Rest数据源data",
            response = Integer.class)
    @PostMapping(value = "/{datasourceId}/rest/data")
    @ResponseStatus
    @ApiOperationSupport(order = 11)
    public ResponseEntity<String> restData(
            @ApiParam("数据源id") @PathVariable String datasourceId,
            @ApiParam("url") @RequestParam(name = "url", required = false) String url,
            @RequestBody Map<String, Object> requestParameters
    ) throws IOException {
        // The request body becomes the parameter map for the call, and the resulting row set is
        // serialized to JSON text, so the client receives a JSON string body.
        PlRowSet data = appSystemSourceService.getData(datasourceId, url, requestParameters);
        String json = RowSetUtils.toJson(data).toString();

        return ok(json);
    }

    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "查看数据源详情",
            notes = "查看数据源详情")
    @GetMapping("/{id}")
    public ResponseEntity<BracketSourceDto> detail(
            @ApiParam("数据源实体")
            @PathVariable(name = "id", required = true) String id) {
        // Looks up one source by its path id and returns the service DTO unchanged.
        BracketSourceDto dto = appSystemSourceService.detail(id);
        return ok(dto);
    }
}
