/*
 * Offers list, drop and create operations for indexes at /{datasourceId}/dataIndex, each aimed at
 * the data object named by the url query parameter. Every handler forwards the datasource id and
 * url, plus any index details, to DataTableService and returns its result or the request body.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.dto.IndexDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.DataTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"数据库索引管理"})
@RequestMapping
@RestController
@ApiSupport(order = 4)
public class DataBaseIndexController extends BaseController {

    // Field-injected and used by every handler in this controller.
    @Autowired
    DataTableService dataTableService;

    @ApiOperation(value = "查看索引信息", notes = "查看索引信息", response = Integer.class)
    @GetMapping(value = "/{datasourceId}/dataIndex")
    @ResponseStatus
    public ResponseEntity<List<IndexDto>> index(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        List<IndexDto> index = dataTableService.showIndex(datasourceId, url);
        return ok(index);
    }

    @ApiOperation(value = "删除索引信息", notes = "删除索引信息", response = Integer.class)
    @DeleteMapping(value = "/{datasourceId}/dataIndex")
    @ResponseStatus
    public ResponseEntity<Void> dropIndex(@ApiParam("数据源id") @PathVariable String datasourceId, @ApiParam("索引名") @RequestParam String indexName, @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // The index to drop is picked by a query parameter, unlike foreign-key deletion, which
        // reads the name from a JSON body.
        dataTableService.dropIndex(datasourceId, url, indexName);
        // The declared type is ResponseEntity<Void>, so a successful drop returns no body.
        return v();
    }


    @ApiOperation(value = "创建索引", notes = "创建索引", response = IndexDto.class)
    @PostMapping("/{datasourceId}/dataIndex")
    @ResponseStatus
    public ResponseEntity<IndexDto> createIndex(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                @RequestBody IndexDto indexDto, @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // Type, method, name and field are passed by position, so their order here must match the
        // service's parameter order. The response is the posted DTO, not the stored index.
        dataTableService.addIndex(datasourceId, url, indexDto.getType(), indexDto.getMethod(), indexDto.getName(), indexDto.getField());
        return ok(indexDto);
    }


}
