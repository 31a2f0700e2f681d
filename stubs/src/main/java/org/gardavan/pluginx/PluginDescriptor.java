// Stand-in for the maker's pluginx library: the common part of every plugin descriptor (plugin.xml).
package org.gardavan.pluginx;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;

public class PluginDescriptor {
    private String name;
    private String alias;
    private String version;
    private String provider;
    private String lang;
    private String portrait;
    private String pluginInterface;
    private String envInitCommand;
    private Properties props;
    private List<String> dependencies = new ArrayList<>();
    private List<PluginResourceDescriptor> pluginResourceDescriptors = new ArrayList<>();
    private GroupParameter parameters;
    private List<CompoxDescriptor> compoxDescriptors;

    public PluginDescriptor() {
    }

    public PluginDescriptor(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    /** base64 of the plugin's image */
    public String getPortrait() { return portrait; }
    public void setPortrait(String portrait) { this.portrait = portrait; }
    public String getPluginInterface() { return pluginInterface; }
    public void setPluginInterface(String pluginInterface) { this.pluginInterface = pluginInterface; }
    public String getEnvInitCommand() { return envInitCommand; }
    public void setEnvInitCommand(String envInitCommand) { this.envInitCommand = envInitCommand; }
    public Properties getProps() { return props; }
    public void setProps(Properties props) { this.props = props; }
    /** jar file names under deps/ */
    public List<String> getDependencies() { return dependencies; }
    public void setDependencies(List<String> dependencies) { this.dependencies = dependencies; }
    public List<PluginResourceDescriptor> getPluginResourceDescriptors() { return pluginResourceDescriptors; }
    public GroupParameter getParameters() { return parameters; }
    public void setParameters(GroupParameter parameters) { this.parameters = parameters; }
    public List<CompoxDescriptor> getCompoxDescriptors() { return compoxDescriptors; }
    public void setCompoxDescriptors(List<CompoxDescriptor> compoxDescriptors) { this.compoxDescriptors = compoxDescriptors; }
}
