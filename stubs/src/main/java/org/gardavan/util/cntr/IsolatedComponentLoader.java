// Stand-in for the maker's util library: a plugin's class loader, program classes from the program, the rest from the plugin's jars.
package org.gardavan.util.cntr;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class IsolatedComponentLoader extends URLClassLoader {
    private final String[] sharedPackages;
    private final String[] ownPackages;

    /**
     * @param sharedPackages packages asked of the parent first (the program's)
     * @param ownPackages sub-packages of those asked of the jars first (the plugin's own classes)
     */
    public IsolatedComponentLoader(URL[] urls, ClassLoader parent, String[] sharedPackages, String[] ownPackages) {
        super(urls, parent);
        this.sharedPackages = sharedPackages;
        this.ownPackages = ownPackages;
    }

    /** Adds the jars of a named part of the component. */
    public void registComponent(String name, URL[] urls) {
        for (URL url : urls) {
            addURL(url);
        }
    }

    public Class<?> loadComponent(String className) throws ClassNotFoundException {
        return loadClass(className);
    }

    /** java.* and the shared packages: parent first, then the jars; the rest (the plugin, its deps): jars first. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && (name.startsWith("java.") || shared(name))) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    // a shared package the program lacks: the plugin's jars below
                }
            }
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException p) {
                        p.addSuppressed(e);
                        throw p;
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private boolean shared(String name) {
        for (String own : ownPackages) {
            if (name.startsWith(own + ".")) {
                return false;
            }
        }
        for (String shared : sharedPackages) {
            if (name.startsWith(shared + ".")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            // the jars stay open until collected
        }
    }
}
