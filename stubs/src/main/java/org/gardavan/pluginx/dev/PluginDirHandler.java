// Stand-in for the maker's pluginx library: what the program does with an unpacked plugin (its jars, its descriptor).
package org.gardavan.pluginx.dev;

import java.io.IOException;

import org.gardavan.pluginx.PluginDescriptor;

public interface PluginDirHandler<T extends PluginDescriptor> {
    T handle(String tempDir, PluginDescriptor pluginDescriptor) throws IOException;
}
