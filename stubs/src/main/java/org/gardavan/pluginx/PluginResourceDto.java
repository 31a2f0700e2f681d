// Stand-in for the maker's pluginx library: a plugin resource as sent to the account service.
package org.gardavan.pluginx;

public class PluginResourceDto {
    private final String name;
    private final String parameters;

    public PluginResourceDto(String name, String parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() { return name; }
    /** the resource's configx parameters as XML */
    public String getParameters() { return parameters; }
}
