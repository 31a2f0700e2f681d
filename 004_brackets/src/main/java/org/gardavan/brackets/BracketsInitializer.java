/*
 * Seeds startup state in two ordered phases. First, each stored source plugin's XML configuration
 * is parsed into a descriptor, given its comma-separated dependencies, and handed to both the
 * factory builder and the static descriptor register. Then a root group with id "101" is fetched
 * or created, and four fixed resource groups are saved beneath it. A plugin whose XML fails to
 * parse is logged and skipped, so the rest still load. The root must exist first because the
 * resource groups take their parent and URI prefix from it.
 */
package org.gardavan.brackets;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketsGroup;
import org.gardavan.brackets.domain.BracketsSourcePlugin;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorRegister;
import org.gardavan.brackets.ds.DatasourceFactoryBuilder;
import org.gardavan.brackets.repository.BracketsGroupRepository;
import org.gardavan.brackets.repository.BracketsSourcePluginRepository;
import org.gardavan.brackets.util.DataSourceDescriptorUtils;
import org.gardavan.domain.core.LifeFiller;
import org.gardavan.util.xml.XmlAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class BracketsInitializer {

    protected static Logger logger = LoggerFactory.getLogger(BracketsInitializer.class);

    @Autowired
    BracketsSourcePluginRepository pluginRepository;

    @Autowired
    BracketsGroupRepository groupRepository;

    @Autowired
    DatasourceFactoryBuilder datasourceFactoryBuilder;

    @Transactional(rollbackFor = { Throwable.class })
    public void init(){
        initPlugin();
        initGroup();
    }

    private void initPlugin(){
        List<BracketsSourcePlugin> list = pluginRepository.findAll();
        for(BracketsSourcePlugin plugin : list){
            try{
                DataSourceDescriptor bracketSourceDescriptor = DataSourceDescriptorUtils.loadDataSourceDescriptorFromString(plugin.getXmlConfiguration());
                // defaultString turns a null dependency column into "", which split turns into an
                // empty array, so the list is empty rather than null. Split also merges adjacent
                // commas, so "a,,b" gives [a, b].
                bracketSourceDescriptor.setDependencies(Arrays.asList(StringUtils.split(StringUtils.defaultString(plugin.getDependencies()),",")));
                datasourceFactoryBuilder.addDataSourceDescriptor(bracketSourceDescriptor.getName(), bracketSourceDescriptor);
                DataSourceDescriptorRegister.register(bracketSourceDescriptor);
            }catch(XmlAccessException e){
                // Only XML parse failures are caught; any other exception from a plugin ends the
                // loop and propagates out of init.
                logger.error("{} descriptor load failure", plugin.getName(), e);
            }
        }
    }

    private void initGroup(){
        BracketsGroup rootGroup = initRootGroup();
        initResourceGroup(rootGroup);
    }

    private BracketsGroup initRootGroup() {
        // The root is looked up by its fixed id and created only when it is absent, so a restart
        // reuses the stored root.
        Optional<BracketsGroup> optional = groupRepository.findById("101");
        BracketsGroup group = optional.orElseGet(() -> initBracketsGroup("101",
                "root", "root", null, null, null));
        return group;
    }

    private void initResourceGroup(BracketsGroup parent) {
        // Unlike the root, these four groups are saved on every start with no existence check,
        // each under space "201".
        initBracketsGroup("003001", "DataBaseGroup", "数据库", "DataBaseGroup",
                "201", parent);
        initBracketsGroup("003002", "FileSystemGroup", "文件系统", "FileSystemGroup",
                "201", parent);
        initBracketsGroup("003003", "SteamServiceGroup", "消息服务", "SteamServiceGroup",
                "201", parent);
        initBracketsGroup("003004", "AppGroup", "应用程序", "AppGroup",
                "201", parent);
    }

    public BracketsGroup initBracketsGroup(String id, String name, String alias, String resourceType,
            String spaceId, BracketsGroup parent) {
        BracketsGroup group = new BracketsGroup();
        // The URI is built from the parent's URI plus "/" and the space id. For example, a parent
        // with URI "/x" and space "201" gives "/x/201", and a parent with a null URI gives "/201".
        String uri = "";
        if (id != null) {
            group.setId(id);
        }
        if (parent != null) {
            uri += StringUtils.defaultString(parent.getUri());
        }
        if (StringUtils.isNotEmpty(spaceId)) {
            uri += "/" + spaceId;
        }
        group.setName(name);
        group.setAlias(alias);

        // When there is neither a parent URI nor a space id, as for the root, the URI is left
        // unset rather than stored as "".
        if (StringUtils.isNotEmpty(uri)) {
            group.setUri(uri);
        }

        group.setResourceType(resourceType);
        group.setParent(parent);
        group.setModifiable(false);
        group.setResourceSpace(spaceId);
        // LifeFiller runs before the save, so whatever it fills in is persisted with the group.
        LifeFiller.fill(group);
        // The instance returned by the repository is the one handed back, so callers such as
        // initRootGroup keep what was stored.
        group = groupRepository.saveAndFlush(group);
        return group;
    }
}
