/*
 * Provides one read-only endpoint, GET /{datasourceId}/primaryKey. It asks DataTableService for
 * the primary key of the data object named by the url query parameter and returns it as a
 * ColumnSequence.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.datax.sd.ColumnSequence;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"数据库主键管理"})
@RequestMapping
@RestController
@ApiSupport(order = 5)
public class DataBasePrimaryKeyController extends BaseController {

    @Autowired
    DataTableService dataTableService;

    @ApiOperation(value = "查看主键信息", notes = "查看主键信息", response = Integer.class)
    @GetMapping(value = "/{datasourceId}/primaryKey")
    @ResponseStatus
    public ResponseEntity<ColumnSequence> primaryKey(@ApiParam("数据源id") @PathVariable String datasourceId,
                                                     @ApiParam("数据对象url") @RequestParam String url) throws IOException, BracketException {
        // The service result is returned without conversion, so the JSON shape follows
        // ColumnSequence's properties rather than a DTO belonging to this controller.
        ColumnSequence pk = dataTableService.showPrimaryKey(datasourceId, url);
        return ok(pk);
    }
}
