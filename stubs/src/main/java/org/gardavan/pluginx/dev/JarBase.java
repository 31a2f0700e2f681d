// Stand-in for the maker's pluginx library: the jars that a base (the program) already holds.
package org.gardavan.pluginx.dev;

import java.util.List;

import org.gardavan.pluginx.JarBean;

public interface JarBase {
    List<JarBean> excludeBaseJars(String baseName, List<JarBean> jars, boolean highVersionFirst);
}
