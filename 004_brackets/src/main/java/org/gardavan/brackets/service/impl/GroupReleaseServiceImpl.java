/*
 * Manages groups kept in the group repository and hands them out as GroupDto objects, copying
 * same-named properties with Spring BeanUtils. create rejects one reserved parent id and unknown
 * parents, then saves a child whose uri joins the parent's uri and resource space. get, update and
 * delete act on the entity found by id. list and listChildGroups both load every group of one
 * resource space and type and fetch the token's permissions for that type from the auth client.
 * AuthxPermissionUtil then turns the flat DTO list into a tree; listChildGroups also calls get to
 * find the parent's uri.
 */
package org.gardavan.brackets.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.gardavan.brackets.domain.BracketsGroup;
import org.gardavan.brackets.dto.GroupDto;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.repository.BracketsGroupRepository;
import org.gardavan.brackets.service.GroupService;
import org.gardavan.brackets.utils.BracketsExceptionI18nMessageResource;
import org.gardavan.domain.core.LifeFiller;
import org.gardavan.footstone.auth.client.AuthxClientService;
import org.gardavan.footstone.auth.gateway.common.ResourcePermission;
import org.gardavan.footstone.auth.gateway.util.AuthxPermissionUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GroupReleaseServiceImpl implements GroupService {

    @Autowired
    BracketsGroupRepository groupRepository;

    @Autowired
    AuthxClientService authxClientService;

    public GroupReleaseServiceImpl() {

    }
    @Override
    public GroupDto create(String parentId, GroupDto groupDto) {
        // A parent id of "101" is refused with message 00000203 before any repository lookup, and
        // the id is passed as the message parameter.
        if ("101".equals(parentId)) {
            throw new BracketRuntimeException(
                    BracketsExceptionI18nMessageResource.format("00000203.msg",
                            parentId));
        }
        Optional<BracketsGroup> parent = groupRepository.findById(parentId);
        // An unknown parent id fails with message 00000201, so the parent.get() calls below only
        // run on a present Optional.
        if (!parent.isPresent()) {
            throw new BracketRuntimeException(
                    BracketsExceptionI18nMessageResource.format("00000201.msg",
                            parentId));
        }
        BracketsGroup group = new BracketsGroup();
        // Copies the DTO's same-named properties onto the new entity. Later setters overwrite the
        // copied id, uri, parent and resource type, so those come from this method and not from
        // the caller.
        BeanUtils.copyProperties(groupDto, group);
        group.setId("");
        // The uri is the parent's uri, then "/", then the parent's resource space. For example,
        // uri "/root" with resource space "space" gives "/root/space".
        String uri = parent.get().getUri() + "/"
                + parent.get().getResourceSpace();
        group.setUri(uri);
        // Runs before the save, so whatever LifeFiller sets is written with the row.
        LifeFiller.fill(group);
        group.setParent(parent.get());
        // The DTO's type becomes resourceType, which is the field that list and listChildGroups
        // query on.
        group.setResourceType(groupDto.getType());
        // saveAndFlush writes immediately and returns the stored entity. Its values are copied
        // back into the caller's DTO, and that same DTO object is returned.
        group = groupRepository.saveAndFlush(group);
        BeanUtils.copyProperties(group, groupDto);
        return groupDto;
    }

    @Override
    public GroupDto get(String id) {
        // getOne returns a reference by id rather than an Optional, so there is no not-found
        // branch here as there is in create.
        BracketsGroup group = groupRepository.getOne(id);
        GroupDto dto = new GroupDto();
        BeanUtils.copyProperties(group, dto);
        return dto;
    }

    @Override
    public GroupDto update(GroupDto groupDto) {
        // Only name and alias are changed; other DTO fields are ignored, and the caller's DTO is
        // returned as passed, not reloaded.
        BracketsGroup group = groupRepository.getOne(groupDto.getId());
        group.setName(groupDto.getName());
        group.setAlias(groupDto.getAlias());
        groupRepository.saveAndFlush(group);
        return groupDto;
    }

    @Override
    public List<GroupDto> list(String token, String resourceSpace, String type) {
        // Loads all groups of the space and type regardless of parent; the tree is built from this
        // flat list.
        List<BracketsGroup> groups = groupRepository
                .findAllByResourceSpaceAndResourceType(resourceSpace, type);
        List<GroupDto> groupList = new ArrayList<>();
        for (BracketsGroup group : groups) {
            GroupDto dto = new GroupDto();
            BeanUtils.copyProperties(group, dto);
            groupList.add(dto);
        }
        // Leading slashes are stripped only for the permission query, so "//folder" becomes
        // "folder", while the repository query above used the type unchanged.
        while (type.startsWith("/")) {
            type = type.substring(1);
        }
        // Permissions are requested for the token, the resource space, the fixed value "authx" and
        // the trimmed type.
        List<ResourcePermission> permissions = authxClientService
                .permission(token, resourceSpace, "authx", type);
        AuthxPermissionUtil<GroupDto> util = new AuthxPermissionUtil(
                permissions);
        // buildTree arranges the flat DTO list together with the permissions, and the roots of
        // that tree are the result.
        util.buildTree(groupList);
        return util.getRootNodes();

    }

    @Override
    public List<GroupDto> listChildGroups(String token, String resourceSpace,
            String type, String parentId) {
        // Same loading, slash trimming and tree building as list; only the final selection
        // differs.
        List<BracketsGroup> groups = groupRepository
                .findAllByResourceSpaceAndResourceType(resourceSpace, type);
        List<GroupDto> groupList = new ArrayList<>();
        for (BracketsGroup group : groups) {
            GroupDto dto = new GroupDto();
            BeanUtils.copyProperties(group, dto);
            groupList.add(dto);
        }
        while (type.startsWith("/")) {
            type = type.substring(1);
        }
        List<ResourcePermission> permissions = authxClientService
                .permission(token, resourceSpace, "authx", type);
        AuthxPermissionUtil<GroupDto> util = new AuthxPermissionUtil(
                permissions);
        util.buildTree(groupList);

        // this.get loads the parent group by id, and its uri selects the node whose children are
        // returned.
        return util.getChildren(this.get(parentId).getUri());
    }

    @Override
    public GroupDto delete(String principal, String id) {
        // The DTO is filled before the delete so the removed group's values can still be returned.
        BracketsGroup group = groupRepository.getOne(id);
        GroupDto dto = new GroupDto();
        BeanUtils.copyProperties(group, dto);
        groupRepository.delete(group);
        return dto;
    }
}
