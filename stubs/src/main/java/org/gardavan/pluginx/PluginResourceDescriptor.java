// Stand-in for the maker's pluginx library: a resource (account form) that a plugin ships under resDescs/.
package org.gardavan.pluginx;

import org.gardavan.configx.parameter.GroupParameter;

public class PluginResourceDescriptor {
    private final String name;
    private final GroupParameter parameters;

    public PluginResourceDescriptor(String name, GroupParameter parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() { return name; }
    public GroupParameter getParameters() { return parameters; }
}
