/*
 * Handles callbacks fired when a resource space is created or deleted. On creation it saves four
 * non-modifiable groups under the group with id "101", makes a directory "/rs_<id>" inside a
 * parent file-system source, and registers a new file-system source for it. It returns
 * EntityObject descriptors for everything created. On deletion it removes that source, its
 * directory and every group tagged with the space id, and returns descriptors of what was removed.
 * File-system sources are found by name, either DEFAULT_FS_NAME or DEFAULT_FS_NAME_<parentId>, so
 * the source created for one space is what a child space later resolves as its parent.
 */
package org.gardavan.brackets.controller;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketsGroup;
import org.gardavan.brackets.domain.FsBracketSource;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.dto.GroupDto;
import org.gardavan.brackets.repository.BracketsGroupRepository;
import org.gardavan.brackets.repository.FsBracketSourceRepository;
import org.gardavan.brackets.service.FileSystemSourceService;
import org.gardavan.footstone.auth.gateway.common.EntityObject;
import org.gardavan.footstone.auth.gateway.em.ResourceType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "同步资源空间")
@RequestMapping("/sync")
@RestController
public class ResourceSpaceSyncController {
    /**
     * Name of the default file-system source and prefix for per-space sources, so space "s1" gets
     * a source named "sengee_fs_settings_s1".
     */
    private static final String DEFAULT_FS_NAME="sengee_fs_settings";

    @Autowired
    FileSystemSourceService fileSystemSourceService;

    @Autowired
    FsBracketSourceRepository repository;

    @Autowired
    BracketsGroupRepository groupRepository;

    @RequestMapping(value = "/resourceSpace", method = RequestMethod.POST)
    public List<EntityObject> onCreateResourceSpace(@RequestParam(name="id",required = true) String id,
                                                    @RequestParam(name="name",required = true) String name,
                                                    @RequestBody Map<String, Object> context) throws IOException {
        List<EntityObject> list = new ArrayList<>();
        // With Spring Data JPA, getOne returns a lazy reference, and a missing row only fails when
        // a property is first read, as parent.getUri() does in initBracketsGroup.
        BracketsGroup rootGroup = groupRepository.getOne("101");
        //数据库
        BracketsGroup dbGroup = initBracketsGroup(id
                +"DataBaseGroup", "数据库", "DataBaseGroup", id,rootGroup);
        // Group names are the space id plus a suffix, so id "s1" yields "s1DataBaseGroup", with
        // the suffix also used as the resource type.
        list.add(groupTrans2Entity(dbGroup));

        //创建文件系统组
        BracketsGroup fsGroup = initBracketsGroup(id
                +"FileSystemGroup", "文件系统", "FileSystemGroup", id,rootGroup);
        list.add(groupTrans2Entity(fsGroup));
        // The file-system source is created right after fsGroup is saved because the new source is
        // attached to that group's id.
        EntityObject fsEntity = createFileSystem(id, context, fsGroup);

        //消息服务
        BracketsGroup ssGroup = initBracketsGroup(id
                +"SteamServiceGroup", "消息服务", "SteamServiceGroup", id,rootGroup);
        list.add(groupTrans2Entity(ssGroup));

        //应用程序
        BracketsGroup appGroup = initBracketsGroup(id
                +"AppGroup", "应用程序", "AppGroup", id,rootGroup);
        list.add(groupTrans2Entity(appGroup));

        // The source descriptor is appended last, so the list holds the four groups in creation
        // order followed by the file system.
        list.add(fsEntity);
        return list;
    }

    /**
     * Converts a saved group into the descriptor returned to the caller, using the group's
     * resourceType string as the entity type.
     */
    private EntityObject groupTrans2Entity(BracketsGroup group){
        EntityObject entityObject=new EntityObject();
        entityObject.setId(group.getId());
        entityObject.setName(group.getName());
        entityObject.setAlias(group.getAlias());
        entityObject.setUri(group.getUri());
        entityObject.setType(group.getResourceType());
        entityObject.setClient("brackets");
        entityObject.setResourceType(ResourceType.ENTITY);
        return entityObject;
    }

    /**
     * 创建并保存资源空间下的不可修改组
     */
    public BracketsGroup initBracketsGroup(String name,String alias,String resourceType,String spaceId,BracketsGroup parent){
        // Builds one group, persists it and returns the saved entity, whose id callers then use.
        BracketsGroup group=new BracketsGroup();
        // The uri is the parent's uri, with null treated as empty, plus "/spaceId" when spaceId is
        // non-empty, so parent "/root" and space "s1" give "/root/s1".
        String uri="";
        if (parent!=null){
            uri+=StringUtils.defaultString(parent.getUri());
        }
        if(StringUtils.isNotEmpty(spaceId)){
            uri+="/"+spaceId;
        }
        group.setName(name);
        group.setAlias(alias);
        group.setUri(uri);
        group.setResourceType(resourceType);
        group.setParent(parent);
        // The group is marked as not modifiable.
        group.setModifiable(false);
        group.setResourceSpace(spaceId);
        // saveAndFlush writes the row immediately, and the returned instance, not the local one,
        // is the persisted entity.
        group=groupRepository.saveAndFlush(group);
        return group;
    }

    private EntityObject createFileSystem(String id,Map<String, Object> context,BracketsGroup group) throws IOException {
        // Both keys are read from the request body map and are null when missing, and a non-String
        // value makes the cast throw ClassCastException.
        String parentId = (String)context.get("parentId");
        String user = (String)context.get("userName");
        String parentName = DEFAULT_FS_NAME;
        // The parent is the source named after parentId when one exists, otherwise the default, so
        // parentId "p1" resolves to "sengee_fs_settings_p1" only if that source is stored.
        if(StringUtils.isNotEmpty(parentId)){
            BracketSource bracketSource = repository.findByName
                    (DEFAULT_FS_NAME+"_"+parentId);
            if(bracketSource != null){
                parentName = bracketSource.getName();
            }
        }
        // The name resolved above is looked up again, this time as an FsBracketSource, to get its
        // id, base directory and configuration.
        FsBracketSource bracketSource = repository.findByName(parentName);
        // Each space gets its own directory under the parent source, for example "/rs_s1".
        String targetPath = "/rs_"+id;
        //创建目标文件夹
        fileSystemSourceService.createDirectory(bracketSource.getId(),targetPath);

        BracketSourceDto bracketSourceDto = new BracketSourceDto();
        bracketSourceDto.setName(DEFAULT_FS_NAME+"_"+id);
        // The new source inherits the parent's XML configuration and source type, while the base
        // directory is the parent's plus targetPath, so "/data" becomes "/data/rs_s1".
        bracketSourceDto.setXmlConfiguration(bracketSource.getXmlConfiguration());
        bracketSourceDto.setBaseDir(bracketSource.getBaseDir()+targetPath);
        bracketSourceDto.setSourceCategory(DataSourceCategory.FILESYSTEM);
        bracketSourceDto.setSourceType(bracketSource.getSourceType());
        // The group is linked by id only, pointing the new source at the FileSystemGroup saved
        // earlier.
        GroupDto groupDto=new GroupDto();
        groupDto.setId(group.getId());
        bracketSourceDto.setGroup(groupDto);
        // The userName from the context is passed as the creating user, and the returned DTO
        // supplies the descriptor's id, name, alias and uri.
        BracketSourceDto dto = fileSystemSourceService.create(user,bracketSourceDto);
        EntityObject entityObject = new EntityObject();
        entityObject.setId(dto.getId());
        entityObject.setName(dto.getName());
        entityObject.setAlias(dto.getAlias());
        entityObject.setUri(dto.getUri());
        entityObject.setType("FileSystem");
        entityObject.setClient("brackets");
        entityObject.setResourceType(ResourceType.ENTITY);
        return entityObject;
    }

    @RequestMapping(value = "/resourceSpace", method = RequestMethod.DELETE)
    public List<EntityObject> onDeleteResourceSpace(@RequestParam(name="id",required = true) String id,
                                                    @RequestParam(name="name",required = true) String name,
                                                    @RequestBody Map<String, Object> context) throws IOException {
        List<EntityObject> list = new ArrayList<>();
        // The file system is removed before the groups, and it is left out of the result when no
        // source existed for this space.
        EntityObject fsEntity = deleteFileSystem(id, context);
        if(fsEntity != null){
            list.add(fsEntity);
        }
        // These are the groups whose resourceSpace was set to this id by initBracketsGroup.
        List<BracketsGroup> groups=groupRepository.findAllByResourceSpace(id);
        for(BracketsGroup group:groups){
            list.add(groupTrans2Entity(group));
        }
        // Descriptors are built before deleteAll, so they reflect the groups as they were before
        // removal.
        groupRepository.deleteAll(groups);
        return list;
    }

    /**
     * Spring binds these annotations only on handler methods, so on this private helper they have
     * no effect, and values come from the caller.
     */
    private EntityObject deleteFileSystem(@RequestParam(name = "id", required = true) String id,
                                          @RequestBody Map<String, Object> context) throws IOException {
        //删除数据源
        BracketSourceDto dto = null;
        String user = (String) context.get("userName");
        // This is the same per-space source name that createFileSystem registered.
        String sourceName = DEFAULT_FS_NAME+"_"+id;
        FsBracketSource fsBracketSource = repository.findByName(sourceName);
        if(fsBracketSource != null){
            // The service's returned DTO becomes the source of the descriptor, and dto stays null
            // when no source with that name exists.
            dto = fileSystemSourceService.delete(user,fsBracketSource.getId());
        }
        String parentId = (String)context.get("parentId");
        //默认删除父级下的文件
        String parentName = DEFAULT_FS_NAME;
        // The parent is resolved the same way as in createFileSystem, so deletion targets the
        // directory that creation made.
        if(StringUtils.isNotEmpty(parentId)){
            BracketSource bracketSource = repository.findByName
                    (DEFAULT_FS_NAME+"_"+parentId);
            if(bracketSource != null){
                parentName = bracketSource.getName();
            }
        }
        FsBracketSource bracketSource = repository.findByName(parentName);
        // The files inside the space directory are removed first and the directory second, and
        // both calls run whether or not a space source was found.
        String targetPath = "/rs_"+id;
        //删除空间下文件
        fileSystemSourceService.deleteFile(bracketSource.getId(),targetPath);
        //删除文件夹
        fileSystemSourceService.delete(bracketSource.getId(),targetPath);
        // Null signals that no per-space source existed, and onDeleteResourceSpace then omits it
        // from the result.
        if(dto == null){
            return null;
        }
        //封装返回对象
        EntityObject entityObject = new EntityObject();
        // The descriptor uses the same fixed type, client and resource type as the one created in
        // createFileSystem.
        entityObject.setId(dto.getId());
        entityObject.setName(dto.getName());
        entityObject.setAlias(dto.getAlias());
        entityObject.setUri(dto.getUri());
        entityObject.setType("FileSystem");
        entityObject.setClient("brackets");
        entityObject.setResourceType(ResourceType.ENTITY);
        return entityObject;
    }
}
