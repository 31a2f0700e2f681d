/*
 * Exposes REST endpoints that create and drop tables and schemas in a data source, chosen by the
 * path id and the object url, and that list a data source's child objects and schema names.
 * Creating a table turns the request DTO into column metadata and creates the table through
 * DataTableService. It then adds indexes, foreign keys and the primary key in that order, and
 * reads the structure back through the describe controller so the response shows what the service
 * reports. The other endpoints each make one service call and wrap its result with the inherited
 * ok or v helpers.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;
import com.google.gson.Gson;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.dto.BracketDataTableDto;
import org.gardavan.brackets.dto.DataObjectDto;
import org.gardavan.brackets.dto.ForeignKeyDto;
import org.gardavan.brackets.dto.IndexDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.brackets.utils.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.ColumnSequence;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据库表管理模块")
@RequestMapping
@RestController
@ApiSupport(order = 1)
public class DataBaseTableController extends BaseController {

    @Autowired
    Gson gson;
    @Autowired
    DataTableService tableService;
    /**
     * A controller is injected here, not a service, so that createStorageEntity can reuse its
     * getColumns to build the response after a table is created.
     */
    @Autowired
    DataBaseTableDescribeController tableDescribeService;

    @ApiOperation(value = "新增表", notes = "新建数据库表", response = Map.class)
    @PostMapping("/{datasourceId}/tableDefinition")
    @ResponseStatus
    public ResponseEntity<BracketDataTableDto> createStorageEntity(@RequestBody @ApiParam(value = "数据库表实体") BracketDataTableDto bracketDataTableDto,
                                                                   @PathVariable @ApiParam(value = "数据源Id", required = true) String datasourceId, @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        // Converts the request's column DTOs into the BracketColumnSetMetadata form that
        // createTable takes; the reverse conversion, toColumnSetMetadata, is used when describing
        // a table.
        BracketColumnSetMetadata bracketColumnSetMetadata = BracketColumnSetMetadataUtils.
                toBracketColumnSetMetadata(bracketDataTableDto.getColumnSetMetadata());
        // A key sequence is set only when the DTO has a primary key with at least one column name;
        // a missing key or an empty list leaves the metadata without one.
        if(bracketDataTableDto.getPrimaryKey() != null && !bracketDataTableDto.getPrimaryKey().getColumnNames().isEmpty()) {
            // The key keeps the DTO's key name and column list, for example a key named pk_id over
            // column id.
            ColumnSequence key = new ColumnSequence(bracketDataTableDto.getPrimaryKey().getName(), bracketDataTableDto.getPrimaryKey().getColumnNames());
            bracketColumnSetMetadata.setKeySequence(key);
        }
        // The table is created before any index, foreign key or primary key call, so each of those
        // later calls works on the table this call creates; an exception from any step leaves this
        // method and skips the remaining steps.
        tableService.createTable(datasourceId, url, bracketColumnSetMetadata);
        // Spring's ObjectUtils.isEmpty is true for null as well as for an empty collection, so an
        // absent index list and an empty one both skip the loop.
        if (!ObjectUtils.isEmpty(bracketDataTableDto.getIndex())) {
            for (IndexDto indexDto : bracketDataTableDto.getIndex()) {
                // Each index is added by its own service call, in list order, using its type,
                // method, name and field.
                tableService.addIndex(datasourceId, url, indexDto.getType(), indexDto.getMethod(), indexDto.getName(), indexDto.getField());
            }
        }
        // Foreign keys get the same null-or-empty check as indexes and are added only after every
        // index.
        if (!ObjectUtils.isEmpty(bracketDataTableDto.getForeignKey())) {
            for (ForeignKeyDto foreignKeyDto : bracketDataTableDto.getForeignKey()) {
                // Passes the local column, the referenced database, table and column, and the
                // on-delete and on-update actions as the DTO holds them.
                tableService.addForeignKey(datasourceId, url, foreignKeyDto.getColumn(), foreignKeyDto.getForeignDb(),
                        foreignKeyDto.getForeignTable(), foreignKeyDto.getForeignTableColumn(),
                        foreignKeyDto.getOnDelete(), foreignKeyDto.getOnUpdate());
            }
        }
        // Uses the same check as the key sequence above, so the primary key goes to the service
        // twice: once inside the metadata given to createTable and again here, after the foreign
        // keys.
        if (bracketDataTableDto.getPrimaryKey() != null && !bracketDataTableDto.getPrimaryKey().getColumnNames().isEmpty()) {
            tableService.addPrimaryKey(datasourceId, url, bracketDataTableDto.getPrimaryKey().getColumnNames());
        }
        // The response is built by reading the table back from the service, not from the request
        // body, so columns and keys appear as the service reports them.
        ResponseEntity<BracketDataTableDto>  result = tableDescribeService.getColumns(datasourceId, url);
        // Only the body of the describe response is kept and wrapped again with ok.
        return ok(result.getBody());
    }

    @ApiOperation(value = "创建schema", notes = "创建schema", response = Map.class)
    @PostMapping("/{datasourceId}/schema")
    @ResponseStatus
    public ResponseEntity<Map<String, String>> createSchema(@PathVariable @ApiParam(value = "数据源Id", required = true) String datasourceId, @RequestParam @ApiParam(value = "数据对象url") String url, @RequestBody @ApiParam(value = "其他属性") Map<String, String> properties) throws IOException, SQLException {
        // The properties map goes to the service unchanged, and the same map is returned as the
        // response body.
        tableService.createSchema(datasourceId, url, properties);
        return ok(properties);
    }

    @ApiOperation(value = "删除schema", notes = "删除schema", response = Map.class)
    @DeleteMapping("/{datasourceId}/schema")
    @ResponseStatus
    public ResponseEntity<String> dropSchema(@PathVariable @ApiParam(value = "数据源Id", required = true) String datasourceId, @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, SQLException {
        // The response body is the url string that was passed in, not a result from the service.
        tableService.dropSchema(datasourceId, url);
        return ok(url);
    }

    @ApiOperation(value = "删除数据库数据表", notes = "通过数据表名称删除数据表", response = Integer.class)
    @DeleteMapping("/{datasourceId}/tableDefinition")
    @ResponseStatus
    public ResponseEntity<Void> deleteStorageEntity(
            @PathVariable @ApiParam("数据源id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url")String url) throws IOException, BracketException {
        // v() builds the response; its Void type means it carries no body.
        tableService.deleteTable(datasourceId, url);
        return v();
    }

    @ApiOperation(value = "获得数据源下实例(schema table view等)", notes = "获得数据源下实例(schema table view等)", response = List.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "获取成功"), @ApiResponse(code = 500, message = "获取失败")})
    @RequestMapping(value = "/{datasourceId}/tableDefinition/list", method = RequestMethod.GET)
    @ResponseStatus
    public ResponseEntity<List<DataObjectDto>> getStorageEntities(
            @PathVariable @ApiParam("数据源Id") String datasourceId,
            @RequestParam(name = "pattern", required = false) String pattern) throws IOException, SQLException, BracketException {
        // pattern is optional; when the query omits it, null is passed to getChildren.
        List<DataObjectDto> dataObjects = tableService.getChildren(datasourceId, pattern);
        return ok(dataObjects);
    }

    @ApiOperation(value = "获得数据库实例下的所有实例", notes = "根据模式名称获取所有表数据库", response = List.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "获取成功"), @ApiResponse(code = 500, message = "获取失败")})
    @RequestMapping(value = "/{datasourceId}/schema/list", method = RequestMethod.GET)
    @ResponseStatus
    public ResponseEntity<List<String>> showSchemas(
            @PathVariable @ApiParam("数据源Id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        List<String> result = tableService.showSchemas(datasourceId, url);
        return ok(result);
    }

    @ApiOperation(value = "querySchemas", notes = "querySchemas", response = List.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "获取成功"), @ApiResponse(code = 500, message = "获取失败")})
    @RequestMapping(value = "/{datasourceId}/query/schema/list", method = RequestMethod.GET)
    @ResponseStatus
    public ResponseEntity<List<String>> querySchemas(
            @PathVariable @ApiParam("数据源Id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        // Takes the same parameters as showSchemas and differs only in calling querySchemas on the
        // service.
        List<String> result = tableService.querySchemas(datasourceId, url);
        return ok(result);
    }
}
