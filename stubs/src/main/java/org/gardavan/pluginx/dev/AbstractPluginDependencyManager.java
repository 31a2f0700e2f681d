// Stand-in for the maker's pluginx library: which installed plugins use which shared dependency jar.
package org.gardavan.pluginx.dev;

import java.util.List;

public abstract class AbstractPluginDependencyManager {
    protected abstract void addRelatedPlugin(String dependency, String pluginId);

    protected abstract void removeRelatedPlugin(String dependency, String pluginId);

    protected abstract List<String> getRelatedPlugins(String dependency);

    protected abstract List<String> getRelatedDependencies(String pluginId);
}
