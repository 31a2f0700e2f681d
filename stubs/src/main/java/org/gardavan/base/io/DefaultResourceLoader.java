// Stand-in for the maker's base library: resolves "classpath:" locations, URLs and file paths.
package org.gardavan.base.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DefaultResourceLoader implements ResourceLoader {
    protected ClassLoader classLoader;

    public DefaultResourceLoader() {
        this(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : DefaultResourceLoader.class.getClassLoader());
    }

    public DefaultResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public Resource getResource(String location) {
        if (location.startsWith(CLASSPATH_PREFIX)) {
            String path = location.substring(CLASSPATH_PREFIX.length());
            String name = path.startsWith("/") ? path.substring(1) : path;
            return () -> {
                InputStream in = classLoader.getResourceAsStream(name);
                if (in == null) {
                    throw new FileNotFoundException(String.format("The resource '%s' doesn't exist!", location));
                }
                return in;
            };
        }
        try {
            URL url = new URL(location);
            return () -> url.openStream();
        } catch (MalformedURLException e) {
            return () -> new FileInputStream(location);
        }
    }
}
