// Stand-in for the maker's pluginx library: jar bases read from JSON lists of jar file names ("classpath:" or a file).
package org.gardavan.pluginx.dev;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.pluginx.JarBean;
import org.gardavan.pluginx.util.DependencyUtils;

import com.google.gson.Gson;

public class LocalJarBase implements JarBase {
    /** base name -> (artifact -> version) */
    private final Map<String, Map<String, String>> bases = new HashMap<>();

    public LocalJarBase(Map<String, String> baseFiles) throws IOException {
        for (Map.Entry<String, String> entry : baseFiles.entrySet()) {
            Map<String, String> artifacts = new HashMap<>();
            String location = entry.getValue();
            try (InputStream in = location.startsWith("classpath:")
                    ? LocalJarBase.class.getClassLoader().getResourceAsStream(location.substring(10))
                    : Files.newInputStream(new File(location).toPath())) {
                if (in != null) {
                    for (String jar : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), String[].class)) {
                        artifacts.put(DependencyUtils.artifactOf(jar), DependencyUtils.versionOf(jar));
                    }
                }
            }
            bases.put(entry.getKey(), artifacts);
        }
    }

    /** Drops the jars the base holds; with highVersionFirst a jar newer than the base's stays. */
    @Override
    public List<JarBean> excludeBaseJars(String baseName, List<JarBean> jars, boolean highVersionFirst) {
        Map<String, String> base = bases.getOrDefault(baseName, new HashMap<>());
        List<JarBean> result = new LinkedList<>();
        for (JarBean jar : jars) {
            String baseVersion = base.get(DependencyUtils.artifactOf(new File(jar.getJar()).getName()));
            if (baseVersion == null || highVersionFirst
                    && DependencyUtils.compareVersions(jar.getVersion(), baseVersion) > 0) {
                result.add(jar);
            }
        }
        return result;
    }
}
