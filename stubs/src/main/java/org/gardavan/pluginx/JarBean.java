// Stand-in for the maker's pluginx library: a jar (file name or path) and its version.
package org.gardavan.pluginx;

import java.util.Objects;

public class JarBean {
    private final String jar;
    private final String version;

    public JarBean(String jar, String version) {
        this.jar = jar;
        this.version = version;
    }

    public String getJar() { return jar; }
    public String getVersion() { return version; }

    @Override
    public boolean equals(Object o) {
        return o instanceof JarBean && Objects.equals(jar, ((JarBean) o).jar)
                && Objects.equals(version, ((JarBean) o).version);
    }

    @Override
    public int hashCode() { return Objects.hash(jar, version); }

    /** the jar, so that its file name is what follows the last separator */
    @Override
    public String toString() { return jar; }
}
