// Stand-in for the maker's pluginx library: plugin jars kept in one local folder.
package org.gardavan.pluginx.jg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class LocalJarGate implements JarGate {
    private final File dir;

    public LocalJarGate(String dir) {
        this.dir = new File(dir).getAbsoluteFile();
        this.dir.mkdirs();
    }

    /** Writes beside, then moves in place: a loader that has the old jar open keeps reading it. */
    @Override
    public void uploadJar(String name, InputStream inputStream, boolean overwrite) throws IOException {
        File jar = jarFile(name);
        if (jar.exists() && !overwrite) {
            return;
        }
        Path tmp = Files.createTempFile(dir.toPath(), name, ".tmp");
        Files.copy(inputStream, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, jar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void removeJar(String name) throws IOException {
        Files.deleteIfExists(jarFile(name).toPath());
    }

    @Override
    public URL getJarURL(String name) throws IOException {
        File jar = jarFile(name);
        if (!jar.isFile()) {
            throw new FileNotFoundException(String.format("No jar '%s' in %s", name, dir));
        }
        return jar.toURI().toURL();
    }

    private File jarFile(String name) {
        File jar = new File(dir, name);
        if (!dir.equals(jar.getParentFile())) {
            throw new IllegalArgumentException("Not a jar name: " + name);
        }
        return jar;
    }
}
