/*
 * Exposes REST endpoints at /{datasourceId}/foreignKey that list, create and drop foreign keys on
 * one data object. The datasource id comes from the path and the object from the url query
 * parameter. Every handler passes that pair straight to the injected DataTableService, which does
 * the actual work. Create and delete send back the request body the client posted rather than a
 * key read back from the database.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.dto.ForeignKeyDto;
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

@Api(tags = {"数据库外键管理"})
@RequestMapping
@RestController
@ApiSupport(order = 6)
public class DataBaseForeignKeyController extends BaseController {

    // Field-injected and shared by all three handlers. Apart from parameter binding, every
    // endpoint's behaviour lives in this service.
    @Autowired
    DataTableService tableService;

    @ApiOperation(value = "查看外键信息", notes = "查看外键信息", response = Integer.class)
    @GetMapping(value = "/{datasourceId}/foreignKey")
    @ResponseStatus
    public ResponseEntity<List<ForeignKeyDto>> foreignKey(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                          @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // IOException and BracketException from the service are not caught here and leave the
        // handler unchanged.
        List<ForeignKeyDto> fk = tableService.showForeignKey(datasourceId, url);
        return ok(fk);
    }


    @ApiOperation(value = "创建外键信息", notes = "创建外键信息", response = ForeignKeyDto.class)
    @PostMapping("/{datasourceId}/foreignKey")
    @ResponseStatus
    public ResponseEntity<ForeignKeyDto> createForeignKey(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                          @RequestBody ForeignKeyDto foreignKeyDto,
                                                          @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // The DTO is unpacked field by field in the order the service expects, and its name is not
        // passed. The response echoes the same DTO object, so it reflects what the client
        // supplied, not what the database stored.
        tableService.addForeignKey(datasourceId, url, foreignKeyDto.getColumn(), foreignKeyDto.getForeignDb(), foreignKeyDto.getForeignTable(),
                foreignKeyDto.getForeignTableColumn(), foreignKeyDto.getOnDelete(), foreignKeyDto.getOnUpdate());
        return ok(foreignKeyDto);
    }


    @ApiOperation(value = "删除外键信息", notes = "删除外键信息", response = ForeignKeyDto.class)
    @DeleteMapping("/{datasourceId}/foreignKey")
    @ResponseStatus
    public ResponseEntity<ForeignKeyDto> deleteForeignKey(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                          @RequestBody ForeignKeyDto foreignKeyDto,
                                                          @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // Only the name from the body is used to find the key, and the rest of the DTO is ignored.
        // The body is still echoed back whole. Because @RequestBody is required by default, a
        // DELETE request without a body fails before the service is called.
        tableService.dropForeignKey(datasourceId, url, foreignKeyDto.getName());
        return ok(foreignKeyDto);
    }
}
