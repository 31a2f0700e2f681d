// Stand-in for the maker's footstone auth library: a plugin's account resource as handed to the account service.
package org.gardavan.footstone.auth.common;

import java.util.List;

import org.gardavan.pluginx.PluginResourceDto;

public class AccountResDescDto extends PluginResourceDto {
    private List<String> dependencies;
    private String portrait;

    public AccountResDescDto(PluginResourceDto resource) {
        super(resource.getName(), resource.getParameters());
    }

    public List<String> getDependencies() { return dependencies; }
    public void setDependencies(List<String> dependencies) { this.dependencies = dependencies; }
    public String getPortrait() { return portrait; }
    public void setPortrait(String portrait) { this.portrait = portrait; }
}
