// Stand-in for the maker's pluginx library: the store of plugin jars.
package org.gardavan.pluginx.jg;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface JarGate {
    void uploadJar(String name, InputStream inputStream, boolean overwrite) throws IOException;

    void removeJar(String name) throws IOException;

    URL getJarURL(String name) throws IOException;
}
