/*
 * Provides /tag REST endpoints to add and delete tags on data sources, list the tags of one owning
 * source, and find the sources that carry a given tag name and value. Each handler copies between
 * DTO or VO and domain objects by matching property names with BeanUtils.copyProperties and
 * delegates to BracketSourceTagService. The add and delete calls pass an empty string as the first
 * argument.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketSourceTag;
import org.gardavan.brackets.dto.SourceTagDto;
import org.gardavan.brackets.service.BracketSourceService;
import org.gardavan.brackets.service.BracketSourceTagService;
import org.gardavan.brackets.vo.BracketSourceVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "标签管理模块")
@RequestMapping("/tag")
@RestController
@ApiSupport(order = 13)
public class TagController extends BaseController {
    @Autowired
    BracketSourceTagService sourceTagService;
    @Autowired
    BracketSourceService databaseSourceManager;

    @ApiOperation("新增标签")
    @PostMapping
    public ResponseEntity<SourceTagDto> add(@RequestBody SourceTagDto sourceTagDto) {
        BracketSourceTag tag = new BracketSourceTag();
        // Properties are copied by matching names and compatible types; a DTO field with no
        // counterpart on the tag is dropped.
        BeanUtils.copyProperties(sourceTagDto, tag);
        sourceTagService.add("", tag);
        // The input DTO is returned, so any values the service sets on tag do not appear in the
        // response.
        return ok(sourceTagDto);
    }

    @ApiOperation("删除标签")
    @DeleteMapping
    public ResponseEntity<SourceTagDto> delete(@RequestBody SourceTagDto sourceTagDto) {
        // Only the id from the body is used to pick the tag to delete.
        BracketSourceTag tag = sourceTagService.delete("", sourceTagDto.getId());
        // The returned tag's properties overwrite the request DTO. BeanUtils.copyProperties
        // rejects a null source with IllegalArgumentException, so a null result fails here.
        BeanUtils.copyProperties(tag, sourceTagDto);
        return ok(sourceTagDto);
    }

    @ApiOperation("根据数据源查标签")
    @GetMapping
    public ResponseEntity<List<SourceTagDto>> getTagBySource(String ownerId) {
        // ownerId is bound by name from a request parameter.
        List<BracketSourceTag> tags = sourceTagService.getTagBySource(ownerId);
        List<SourceTagDto> list = new LinkedList<>();
        for (BracketSourceTag tag : tags) {
            SourceTagDto dto = new SourceTagDto();
            BeanUtils.copyProperties(tag, dto);
            list.add(dto);
        }
        return ok(list);
    }

    @ApiOperation("根据标签查数据源 ")
    @GetMapping("/source")
    public ResponseEntity<List<BracketSourceVo>> getSourceByTag(String name, String value) {
        // Both name and value are passed to the service as the matching criteria.
        List<BracketSource> sourceList = sourceTagService.getSourceByTag(name, value);
        List<BracketSourceVo> list = new ArrayList<>();
        for (BracketSource source : sourceList) {
            BracketSourceVo vo = new BracketSourceVo();
            // Each source becomes a fresh VO holding only the properties it shares with
            // BracketSource.
            BeanUtils.copyProperties(source, vo);
            list.add(vo);
        }
        return ok(list);
    }
}
