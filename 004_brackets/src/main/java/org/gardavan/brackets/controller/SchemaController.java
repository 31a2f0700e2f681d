/*
 * Exposes REST endpoints under /dataSchema that add, update, delete and read the column-set
 * description of a data source, keyed by its url. Writes go straight to
 * BracketSourceSchemaService, and the request body object is returned as the response. Reads fetch
 * the domain column set and turn each column tree into metadata DTOs through a recursive copy.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.gardavan.brackets.domain.BracketColumn;
import org.gardavan.brackets.domain.BracketColumnSet;
import org.gardavan.brackets.dto.BracketColumnMetadataDto;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;
import org.gardavan.brackets.service.BracketSourceSchemaService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据源Schema
 */
@Api(tags = "数据源结构描述模块")
@RequestMapping("/dataSchema")
@RestController
@ApiSupport(order = 9)
public class SchemaController extends BaseController {
    /**
     * Injected service that every handler in this controller delegates to.
     */
    @Autowired
    BracketSourceSchemaService sourceSchemaService;

    @ApiOperation("新增数据结构描述")
    @PostMapping
    public ResponseEntity<BracketColumnSetMetadataDto> add(@RequestBody BracketColumnSetMetadataDto columnSet) {
        // The response is the request body object itself after the service call, not a value read
        // back from the service.
        sourceSchemaService.addColumnSet(columnSet);
        return ok(columnSet);
    }

    @ApiOperation("修改数据结构描述")
    @PutMapping
    public ResponseEntity<BracketColumnSetMetadataDto> update(@RequestBody BracketColumnSetMetadataDto columnSet) {
        sourceSchemaService.updateColumnSet(columnSet);
        return ok(columnSet);
    }

    @ApiOperation("删除数据结构描述")
    @DeleteMapping
    public void delete(@RequestBody String url) {
        // The url is taken from the raw request body string, not from a query parameter.
        sourceSchemaService.removeSchema(url);
    }

    @ApiOperation("根据数据源查询数据结构描述")
    @GetMapping
    public ResponseEntity<Set<BracketColumnMetadataDto>> schema(String url) {
        // Here the url is bound by name from a request parameter.
        BracketColumnSet bracketColumnSet = sourceSchemaService.getBracketColumnSet(url);
        // A HashSet keeps no order, so the returned columns do not follow the order of
        // getColumns().
        Set<BracketColumnMetadataDto> result = new HashSet<>();
        for (BracketColumn bracketColumn : bracketColumnSet.getColumns()) {
            result.add(domainToDto(bracketColumn));
        }
        return ok(result);
    }

    /**
     * Converts one column and all of its descendants, depth first, into metadata DTOs.
     */
    private BracketColumnMetadataDto domainToDto(BracketColumn bracketColumn) {
        BracketColumnMetadataDto dto = new BracketColumnMetadataDto();
        // The property named children is skipped in the flat copy. Nested columns are placed in
        // childColumns by the recursion below.
        BeanUtils.copyProperties(bracketColumn, dto, "children");
        // isEmpty is true for both null and an empty collection, so a leaf column leaves
        // childColumns unset. For example, A with children B and C, where B has child D, gives
        // A.childColumns = [B', C'] and B'.childColumns = [D'], in source order because a
        // LinkedList is used.
        if (!ObjectUtils.isEmpty(bracketColumn.getChildren())) {
            List<BracketColumnMetadataDto> children = new LinkedList<>();
            for (BracketColumn column : bracketColumn.getChildren()) {
                children.add(domainToDto(column));
            }
            dto.setChildColumns(children);
        }
        return dto;
    }
}
