/*
 * Reads and changes one table's structure. getColumns builds a BracketDataTableDto from four
 * separate service lookups: column metadata, indexes, foreign keys and the primary key.
 * DataBaseTableController also calls it to build its response after creating a table.
 * updateColumns passes the whole DTO to the service and returns the request body.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;
import com.google.gson.Gson;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Map;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;
import org.gardavan.brackets.dto.BracketDataTableDto;
import org.gardavan.brackets.dto.ColumnSequenceDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.brackets.utils.BracketColumnSetMetadataUtils;
import org.gardavan.datax.sd.ColumnSequence;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据库表结构管理")
@RequestMapping
@RestController
@ApiSupport(order = 2)
public class DataBaseTableDescribeController extends BaseController {

    @Autowired
    DataTableService tableService;

    @Autowired
    Gson gson;

    @ApiOperation(value = "获取表结构", notes = "获取表结构", response = Map.class)
    @GetMapping("/{datasourceId}/describe")
    @ResponseStatus
    public ResponseEntity<BracketDataTableDto> getColumns(
            @PathVariable @ApiParam("数据源id") String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url")String url) throws IOException, BracketException {
        BracketDataTableDto dataTableDto = new BracketDataTableDto();
        BracketColumnSetMetadata bracketColumnSetMetadata = tableService.getColumns(datasourceId, url);
        // Converts the service metadata into the DTO form, the reverse of the
        // toBracketColumnSetMetadata call used when a table is created.
        BracketColumnSetMetadataDto columnSetMetadataDto = BracketColumnSetMetadataUtils.toColumnSetMetadata(bracketColumnSetMetadata);
        dataTableDto.setColumnSetMetadata(columnSetMetadataDto);
        // Index and foreign key lists are set exactly as the service returns them, with no
        // filtering or conversion.
        dataTableDto.setIndex(tableService.showIndex(datasourceId, url));
        dataTableDto.setForeignKey(tableService.showForeignKey(datasourceId,url));
        // showPrimaryKey may return null, and the null check below handles that case.
        ColumnSequence pk = tableService.showPrimaryKey(datasourceId, url);
        // A ColumnSequenceDto is built even when there is no key, so the response's primaryKey
        // field is never null; when pk is null, its name and column list are left unset.
        ColumnSequenceDto dto = new ColumnSequenceDto();
        if (pk != null) {
            dto.setName(pk.getName());
            dto.setColumnNames(pk.getColumnNames());
        }
        dataTableDto.setPrimaryKey(dto);
        return ok(dataTableDto);
    }

    @ApiOperation(value = "修改表结构", notes = "修改表结构")
    @PutMapping("/{datasourceId}/describe")
    @ResponseStatus
    public ResponseEntity<BracketDataTableDto> updateColumns(
            @RequestBody BracketDataTableDto bracketDataTableDto,
            @PathVariable String datasourceId,
            @RequestParam @ApiParam(value = "数据对象url") String url) throws IOException, BracketException {
        // Unlike table creation, the table is not read back: the response is the request DTO as
        // sent, whatever the service changed.
        tableService.updateTable(datasourceId, url, bracketDataTableDto);
        return ok(bracketDataTableDto);
    }
}
