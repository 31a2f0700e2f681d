/*
 * Builds a DataSourceFactory for a plugin inside its own class loader. loadDependencies resolves
 * the descriptor's dependencies through DependencyUtils, turns jar names into URLs via the
 * JarGate, puts the main archive and the shared dependency group on an IsolatedComponentLoader,
 * registers any further groups as named components, then instantiates the factory class through
 * its public no-argument constructor. Each loader is kept in a static pool under the descriptor
 * name so uninstall can close it later.
 */
package org.gardavan.brackets.ds;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.factory.DataSourceFactory;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.pluginx.util.DependencyUtils;
import org.gardavan.util.cntr.IsolatedComponentLoader;

public class PluginBuilderHelper {
    private JarGate                              jarGate;

    /**
     * Static, so loaders are shared across all helper instances; keyed by descriptor name.
     */
    private static Map<String, IsolatedComponentLoader> componentLoaderPool = new HashMap<String, IsolatedComponentLoader>();

    public PluginBuilderHelper(JarGate jarGate) {
        this.jarGate = jarGate;
    }

    @SuppressWarnings("unchecked")
    public DataSourceFactory loadDependencies(
            DataSourceDescriptor dataSourceDescriptor) {
        Map<String, Set<String>> dependencies = assemblyDependencies(dataSourceDescriptor);
        URL[] urls = new URL[0];
        try {
            // The group keyed public becomes the loader's own classpath; removing it leaves only
            // the groups registered as components below.
            Set<String> deps = dependencies.remove("public");
            if (deps != null) {
                urls = prepareDependencies(deps);
            }
            // The main archive takes index 0, ahead of the dependencies; e.g. two public
            // dependencies give an array of three URLs: the archive, then both jars.
            URL[] result = new URL[urls.length + 1];
            result[0] = jarGate.getJarURL(dataSourceDescriptor.getMainArchive());
            System.arraycopy(urls, 0, result, 1, urls.length);

            IsolatedComponentLoader componentLoader = new IsolatedComponentLoader(
                    result, ClassLoaderUtils.getDefaultClassLoader(),
                    new String[] { "org.gardavan" }, new String[] { "org.gardavan.brackets" });
            for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
                urls = prepareDependencies(entry.getValue());
                componentLoader.registComponent(entry.getKey(), urls);
            }
            Class faacoryClass = componentLoader.loadComponent(dataSourceDescriptor.getFactoryClass());
            Class[] parameterTypes = new Class[0];
            // With an empty type array this picks the public no-argument constructor, or null when
            // the class has none; the resulting failure is reported through the catch below.
            Constructor cnst = getConstructor(faacoryClass, parameterTypes);
            Object[] params = new Object[0];
            componentLoaderPool.put(dataSourceDescriptor.getName(), componentLoader);
            return (DataSourceFactory) cnst.newInstance(params);
        } catch (Exception e) {
            throw new BracketRuntimeException("Invalid dependency url!", e);
        }
    }

    public void uninstall(String name) {
        IsolatedComponentLoader componentLoader = componentLoaderPool.get(name);
        if (componentLoader != null) {
            componentLoader.close();
        }
    }

    protected Map<String, Set<String>> assemblyDependencies(
            DataSourceDescriptor dataSourceDescriptor) {
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        map.put("public",
                new LinkedHashSet<String>(dataSourceDescriptor.getDependencies()));
        return DependencyUtils.calcDependencies(map);
    }

    protected URL[] prepareDependencies(Set<String> dependencies)
            throws IOException {
        URL[] urls = new URL[dependencies.size()];
        int i = 0;
        for (String dependency : dependencies) {
            urls[i++] = jarGate.getJarURL(dependency);
        }
        return urls;
    }

    protected Constructor getConstructor(Class clazz,
            Class[] parameterTypes) {
        Constructor[] constructors = clazz.getConstructors();
        Constructor cnst = null;
        int length = -1;
        for (int i = 0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            if (constructor.getParameterCount() == parameterTypes.length) {
                int m = matched(constructor.getParameterTypes(), parameterTypes);
                if (m != -1 && length < m) {
                    cnst = constructors[i];
                }
            }
        }
        return cnst;
    }

    /**
     * Scores a parameter list, with dstTypes at least as long as srcTypes: each exact type match
     * adds one, a type that is only a subtype of the wanted type adds nothing, and any other
     * mismatch returns -1 at once; e.g. (String, Object) against (Object, Object) scores 1.
     */
    protected int matched(Class[] srcTypes, Class[] dstTypes) {
        int matched = 0;
        for (int i = 0; i < srcTypes.length; i++) {
            if (!srcTypes[i].equals(dstTypes[i])) {
                if (dstTypes[i].isAssignableFrom(srcTypes[i])) {
                } else {
                    matched = -1;
                    break;
                }
            } else {
                matched++;
            }
        }
        return matched;
    }
}
