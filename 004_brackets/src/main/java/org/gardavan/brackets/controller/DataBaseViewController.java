/*
 * Provides REST endpoints for database views, each chosen by data source id and object url:
 * reading a view's SQL definition, creating, replacing and dropping a view, reading its rows, and
 * exporting its data. Create and update remove semicolons from the SQL before passing it to
 * DataTableService. Create, update and drop return an empty list, not view data. Export has the
 * service write straight to the servlet response.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.datax.sd.PlRowSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据库视图管理")
@RequestMapping
@RestController
@ApiSupport(order = 3)
public class DataBaseViewController extends BaseController {

    @Autowired
    DataTableService tableService;

    @ApiOperation(value = "获取视图sql详情", notes = "表视图", response = Map.class)
    @GetMapping("/{datasourceId}/view")
    @ResponseStatus
    public ResponseEntity<Map<String, String>> getTableViews(@PathVariable @ApiParam(value = "数据源Id")
                                                              String datasourceId,@RequestParam @ApiParam(value = "数据对象url")String url)
            throws IOException, BracketException, SQLException {
        // The service returns the view details as a string-to-string map, which is sent back
        // unchanged.
        Map<String, String> result = tableService.getView(datasourceId, url);
        return ok(result);
    }

    @ApiOperation(value = "创建视图", notes = "创建视图")
    @PostMapping(value = "/{datasourceId}/view")
    @ResponseStatus
    public ResponseEntity<List<Map<String, String>>> createView(
            @PathVariable @ApiParam(value = "数据源Id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url") String url,
            @RequestParam @ApiParam(value = "视图sql") String sql) throws IOException, BracketException {
        // replaceAll treats ";" as a regex and removes every semicolon anywhere in the text, so
        // "select * from t;" reaches the service as "select * from t".
        sql = sql.replaceAll(";", "");
        tableService.createView(datasourceId, url, sql);
        // The list is never filled, so a successful create always answers with an empty JSON
        // array.
        List<Map<String, String>> views = new ArrayList<>();
        return ok(views);
    }

    @ApiOperation(value = "修改视图", notes = "修改视图")
    @PutMapping(value = "/{datasourceId}/view")
    @ResponseStatus
    public ResponseEntity<List<Map<String, String>>> updateView(
            @PathVariable @ApiParam(value = "数据源Id") String datasourceId,
            @RequestParam @ApiParam(value = "视图sql") String sql,
            @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        // Strips semicolons the same way as createView; the sql and url parameters come in the
        // opposite order, which does not matter because they are bound by request parameter name.
        sql = sql.replaceAll(";", "");
        tableService.updateView(datasourceId, url, sql);
        // As with create, the body is always an empty list whatever updateView did.
        List<Map<String, String>> views = new ArrayList<>();
        return ok(views);
    }

    @ApiOperation(value = "删除数据库视图表", notes = "删除数据库视图表", response = Integer.class)
    @DeleteMapping(value = "/{datasourceId}/view")
    @ResponseStatus
    public ResponseEntity<List<Map<String, String>>> deleteStorageView(
            @PathVariable @ApiParam(value = "数据源id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        tableService.dropView(datasourceId, url);
        // The drop result is likewise an empty list, so the client gets no confirmation data
        // beyond the response itself.
        List<Map<String, String>> views = new ArrayList<>();
        return ok(views);
    }

    @ApiOperation(value = "查看视图数据", notes = "查看视图数据", response = Integer.class)
    @GetMapping(value = "/{datasourceId}/view/data")
    @ResponseStatus
    public ResponseEntity<PlRowSet> useView(
            @PathVariable @ApiParam(value = "数据源id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url")  String url) throws IOException, BracketException {
        // The view's rows come back as a PlRowSet and are serialized directly as the response
        // body.
        PlRowSet rowSet = tableService.useView(datasourceId, url);
        return ok(rowSet);
    }

    @ApiOperation(value = "导出视图数据", notes = "导出sql查询数据")
    @GetMapping("/{datasourceId}/view/export")
    @ResponseStatus
    public ResponseEntity<Map<String, String>> exportSqlData(@PathVariable @ApiParam(value = "数据源id") String datasourceId,
                                                              @RequestParam @ApiParam(value = "数据对象url") String url, HttpServletResponse response) throws IOException, BracketException {
        // The service gets the raw HttpServletResponse and writes the exported data into it during
        // this call.
        tableService.exportViewData(datasourceId, url, response);
        Map<String, String> map = new HashMap<>();
        map.put("name", url);
        return null; // the CSV is the answer
    }
}
