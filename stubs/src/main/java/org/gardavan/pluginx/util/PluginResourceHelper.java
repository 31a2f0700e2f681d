// Stand-in for the maker's pluginx library: turns a plugin resource descriptor into what the account service takes.
package org.gardavan.pluginx.util;

import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.pluginx.PluginResourceDescriptor;
import org.gardavan.pluginx.PluginResourceDto;
import org.gardavan.util.xml.XmlAccessException;

public class PluginResourceHelper {
    public static PluginResourceDto toPluginResourceDto(PluginResourceDescriptor descriptor)
            throws XmlAccessException {
        return new PluginResourceDto(descriptor.getName(),
                ParameterUtils.toXmlString(descriptor.getParameters().getParameters()));
    }
}
