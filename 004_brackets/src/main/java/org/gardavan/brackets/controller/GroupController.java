/*
 * Serves REST endpoints under /group for listing, creating, updating and deleting groups, each
 * delegating to GroupService and wrapping the result with ok from BaseController. The two list
 * endpoints read the resource space from the Resource-Space request header and the token through
 * AuthenticationUtil, then pass both to the service. The write endpoints pass the body and path
 * values straight through. The only state is the injected service, so the endpoints are
 * independent and can be called in any order.
 */
package org.gardavan.brackets.controller;

import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.gardavan.brackets.dto.GroupDto;
import org.gardavan.brackets.service.GroupService;
import org.gardavan.footstone.auth.util.AuthenticationUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "组管理")
@RequestMapping("/group")
@RestController
@ApiSupport(order = 14)
public class GroupController extends BaseController {

    /**
     * Every endpoint in this controller delegates to this service, which does the actual group
     * work.
     */
    @Autowired
    GroupService groupService;

    /**
     * 获取资源组列表
     */
    @ApiOperation(value = "获取某个资源空间某种分组的根组", notes = "注意返回的是对象数组)", response = GroupDto[].class)
    @RequestMapping(value = "/root", method = RequestMethod.GET)
    @ResponseStatus
    public ResponseEntity<List<GroupDto>> getRootGroups(String groupType, HttpServletRequest request) {
        // getHeader returns null when the header is absent, and that null is passed on to the
        // service unchanged.
        String resourceSpace = request.getHeader("Resource-Space");
        // groupType has no annotation, so Spring binds it from the query parameter of the same
        // name, and it is null when omitted.
        List<GroupDto> groupDtos = groupService.list(AuthenticationUtil.getToken(request), resourceSpace,
                groupType);
        return ok(groupDtos);
    }

    @ApiOperation(value = "新增组", notes = "新建组", response = GroupDto.class)
    @RequestMapping(method = RequestMethod.POST,
            consumes = "application/json")
    @ResponseStatus
    public ResponseEntity<GroupDto> create(@ApiParam(value = "组实体") @RequestBody
                                                   GroupDto groupDto,
                                           @ApiParam(value = "父ID") @RequestParam String parentId) {
        // The reference is reassigned so that the response carries the object the service
        // returned, for example with any id it assigned, not the raw request body.
        groupDto = groupService.create(parentId, groupDto);
        return ok(groupDto);
    }

    @ApiOperation(value = "删除组", notes = "通过ID删除组", response = GroupDto.class)
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    @ResponseStatus
    public ResponseEntity<GroupDto> delete(@ApiParam(value = "组ID") @PathVariable String id) {

        // The first argument is a fixed value, and unlike the list endpoints no token or header is
        // read here.
        GroupDto groupDto = groupService.delete("", id);
        return ok(groupDto);
    }

    @ApiOperation(value = "修改组", notes = "更新组", response = GroupDto.class)
    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    @ResponseStatus
    public ResponseEntity<GroupDto> update(@ApiParam(value = "组编号") @PathVariable("id") String id,
                                           @ApiParam(value = "组实体") @RequestBody
                                                   GroupDto groupDto) {
        // The id from the URL overwrites any id in the body, so the path alone decides which group
        // is updated.
        groupDto.setId(id);
        groupDto = groupService.update(groupDto);
        return ok(groupDto);
    }

    @ApiOperation(value = "批量删除组", notes = "", response = GroupDto.class)
    @RequestMapping(value = "/batch", method = RequestMethod.DELETE)
    @ResponseStatus
    public ResponseEntity<List<GroupDto>> batchDelete(@RequestBody List<GroupDto> groups) {
        // Groups are deleted one service call at a time, and an exception from any call ends the
        // loop, so later entries are not attempted.
        for (GroupDto groupDto : groups) {
            groupService.delete("", groupDto.getId());
        }

        // The response echoes the request list as received, not the service's return values.
        return ok(groups);
    }

    @ApiOperation(value = "查询组下的子组", notes = "通过父ID查询组列表", response = GroupDto[].class)
    @RequestMapping(value = "/{id}/list", method = RequestMethod.GET)
    @ResponseStatus
    public ResponseEntity<List<GroupDto>> list(HttpServletRequest request,
                                               @ApiParam(value = "父组ID") @PathVariable("id") String parentId,
                                               @ApiParam(value = "过程类型") @RequestParam(required = false) String graphType) {
        // Same header and token lookup as getRootGroups, and graphType is optional and may be
        // null.
        String resourceSpace = request.getHeader("Resource-Space");
        String token = AuthenticationUtil.getToken(request);
        List<GroupDto> groupDtos = groupService.listChildGroups(token, resourceSpace, graphType, parentId);
        return ok(groupDtos);
    }
}
