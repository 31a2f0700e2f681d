/*
 * Manages groups: create under an id, get, update from a DTO, delete by id and name, and list by
 * tenant and parent or child groups by name.
 */
package org.gardavan.brackets.service;

import java.util.List;

import org.gardavan.brackets.dto.GroupDto;

public interface GroupService
{
	GroupDto create(String id, GroupDto dto);

	GroupDto get(String id);

	GroupDto update(GroupDto dto);

	List<GroupDto> list(String tenantId, String parent, String name);

	List<GroupDto> listChildGroups(String tenantId, String id, String groupName,
	                               String name);

	GroupDto delete(String id, String name);
}
