/*
 * Records which plugins use which dependency jar for AbstractPluginDependencyManager. Each link is
 * one BracketsPluginDependency row holding a plugin id and a dependency. Adding a link saves a
 * row. Removing a link deletes its row and then, when no rows are left for that dependency, asks
 * JarGate to remove the jar. The two lookup methods read those rows in either direction.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.gardavan.brackets.domain.BracketsPluginDependency;
import org.gardavan.brackets.repository.BracketsPluginDependencyRepository;
import org.gardavan.pluginx.dev.AbstractPluginDependencyManager;
import org.gardavan.pluginx.jg.JarGate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BracketsPluginDependencyManager extends AbstractPluginDependencyManager {

    protected static Logger logger = LoggerFactory.getLogger(BracketsPluginDependencyManager.class);

    @Autowired
    BracketsPluginDependencyRepository repository;

    @Autowired
    JarGate jarGate;

    @Override
    protected void addRelatedPlugin(String dependency, String pluginId) {
        BracketsPluginDependency pluginDependency = new BracketsPluginDependency();
        pluginDependency.setPluginId(pluginId);
        pluginDependency.setDependency(dependency);
        repository.saveAndFlush(pluginDependency);
    }

    @Override
    protected void removeRelatedPlugin(String dependency, String pluginId) {
        // Looks up the exact dependency and plugin pair. The row must be deleted before
        // getRelatedPlugins runs, or this plugin would still count as a user and the jar would be
        // kept.
        BracketsPluginDependency pluginDependency = repository.findByDependencyAndPluginId(dependency, pluginId);
        repository.delete(pluginDependency);

        // drop the jar once no plugin refers to it any more
        List<String> relatedPlugins = getRelatedPlugins(dependency);
        if (relatedPlugins.size() == 0) {
            try {
                // An IOException from removing the jar is logged and not rethrown, so the row
                // deletion still stands and the caller is not interrupted.
                jarGate.removeJar(dependency);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

    @Override
    protected List<String> getRelatedPlugins(String dependency) {
        // Returns one plugin id per stored row; a dependency with no rows gives an empty list,
        // which is what triggers jar removal above.
        List<BracketsPluginDependency> list = repository.findAllByDependency(dependency);
        List<String> relatedPlugins = list.stream()
                .map(BracketsPluginDependency::getPluginId)
                .collect(Collectors.toList());
        return relatedPlugins;
    }

    @Override
    protected List<String> getRelatedDependencies(String pluginId) {
        // Mirror of getRelatedPlugins, keyed by plugin id; it returns the dependencies recorded
        // for that plugin, one entry per row.
        List<BracketsPluginDependency> list = repository.findAllByPluginId(pluginId);
        List<String> relatedDependencies = list.stream()
                .map(BracketsPluginDependency::getDependency)
                .collect(Collectors.toList());
        return relatedDependencies;
    }

}
