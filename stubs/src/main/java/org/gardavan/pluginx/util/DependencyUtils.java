// Stand-in for the maker's pluginx library: plugin dependency names (jar file names) and the jars they stand for.
package org.gardavan.pluginx.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gardavan.pluginx.JarBean;

public class DependencyUtils {
    /** "x-1.2.jar" or "x-1.2.jar:1.2" -> JarBean("x-1.2.jar", "1.2") */
    public static Set<JarBean> calcJarBeans(Set<String> dependencies) {
        Set<JarBean> jarBeans = new LinkedHashSet<>();
        for (String dependency : dependencies) {
            String jar = jarOf(dependency);
            int colon = dependency.indexOf(':');
            jarBeans.add(new JarBean(jar, colon < 0 ? versionOf(jar) : dependency.substring(colon + 1)));
        }
        return jarBeans;
    }

    /** Per group, the jar files; of two versions of one artifact the newer stays. */
    public static Map<String, Set<String>> calcDependencies(Map<String, Set<String>> dependencies) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
            Map<String, String> byArtifact = new LinkedHashMap<>();
            for (String dependency : entry.getValue()) {
                String jar = jarOf(dependency);
                byArtifact.merge(artifactOf(jar), jar,
                        (a, b) -> compareVersions(versionOf(a), versionOf(b)) >= 0 ? a : b);
            }
            result.put(entry.getKey(), new LinkedHashSet<>(byArtifact.values()));
        }
        return result;
    }

    public static String jarOf(String dependency) {
        int colon = dependency.indexOf(':');
        return colon < 0 ? dependency : dependency.substring(0, colon);
    }

    /** "commons-net-3.9.0.jar" -> "commons-net" */
    public static String artifactOf(String jar) {
        return jar.replaceFirst("(-\\d[^/]*)?\\.jar$", "");
    }

    /** "commons-net-3.9.0.jar" -> "3.9.0" ("" without a version) */
    public static String versionOf(String jar) {
        String name = jar.replaceFirst("\\.jar$", "");
        return name.length() > artifactOf(jar).length() ? name.substring(artifactOf(jar).length() + 1) : "";
    }

    public static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
