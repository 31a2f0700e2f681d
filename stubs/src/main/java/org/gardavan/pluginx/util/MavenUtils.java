// Stand-in for the maker's pluginx library: asks Maven (maven-invoker) for the jars a pom depends on.
package org.gardavan.pluginx.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.gardavan.pluginx.JarBean;

public class MavenUtils {
    /** Lines "group:artifact:type:version:scope:/path/to.jar" of the pom's dependencies in the scope. */
    public static List<String> listDependencies(String pomPath, String scope, boolean transitive)
            throws MavenInvocationException {
        try {
            File out = File.createTempFile("deps", ".txt");
            InvocationRequest request = new DefaultInvocationRequest();
            request.setPomFile(new File(pomPath));
            request.setInteractive(false);
            request.setGoals(Collections.singletonList(String.format(
                    "dependency:list -DincludeScope=%s -DexcludeTransitive=%s -DoutputAbsoluteArtifactFilename=true -DoutputFile=%s",
                    scope, !transitive, out.getAbsolutePath())));
            if (new DefaultInvoker().execute(request).getExitCode() != 0) {
                throw new MavenInvocationException("mvn dependency:list failed for " + pomPath);
            }
            List<String> result = new LinkedList<>();
            for (String line : Files.readAllLines(out.toPath())) {
                if (line.trim().split(":").length >= 6) {
                    result.add(line.trim());
                }
            }
            out.delete();
            return result;
        } catch (IOException e) {
            throw new MavenInvocationException(e.getMessage(), e);
        }
    }

    /** Each line as JarBean(jar file path, version). */
    public static List<JarBean> simplify(List<String> dependencies) {
        List<JarBean> jarBeans = new LinkedList<>();
        for (String dependency : dependencies) {
            String[] parts = dependency.split(":", 6);
            jarBeans.add(new JarBean(parts[5].replaceFirst(" .*$", ""), parts[3]));
        }
        return jarBeans;
    }
}
