// Stand-in for the maker's lang library: class loader helpers (the default loader, resources under a package).
package org.gardavan.lang.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassLoaderUtils {
    public interface FileNameFilter {
        boolean isMatch(String fileName);
    }

    public static ClassLoader getDefaultClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoaderUtils.class.getClassLoader();
    }

    public static Set<URL> scanPackage(String packageName, FileNameFilter filter, boolean recursive)
            throws IOException {
        return scanPackages(Collections.singletonList(packageName), filter, recursive, getDefaultClassLoader());
    }

    /** The files (in folders or jars) under the packages whose names the filter matches. */
    public static Set<URL> scanPackages(List<String> packageNames, FileNameFilter filter, boolean recursive,
            ClassLoader loader) throws IOException {
        Set<URL> urls = new LinkedHashSet<>();
        for (String packageName : packageNames) {
            String path = packageName.replace('.', '/');
            for (Enumeration<URL> e = loader.getResources(path); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(new File(url.getPath()), filter, recursive, urls);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    String base = url.toString().substring(0, url.toString().indexOf("!/") + 2);
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String rest = entry.getName().startsWith(path + "/")
                                ? entry.getName().substring(path.length() + 1) : null;
                        if (rest != null && !entry.isDirectory() && (recursive || !rest.contains("/"))
                                && filter.isMatch(rest.substring(rest.lastIndexOf('/') + 1))) {
                            urls.add(new URL(base + entry.getName()));
                        }
                    }
                }
            }
        }
        return urls;
    }

    private static void scanDirectory(File dir, FileNameFilter filter, boolean recursive, Set<URL> urls)
            throws IOException {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    scanDirectory(file, filter, true, urls);
                }
            } else if (filter.isMatch(file.getName())) {
                urls.add(file.toURI().toURL());
            }
        }
    }
}
