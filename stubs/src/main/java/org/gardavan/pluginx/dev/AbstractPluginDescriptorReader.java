// Stand-in for the maker's pluginx library: reads a plugin package (a folder or a zip) into its descriptor.
package org.gardavan.pluginx.dev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.pluginx.PluginDescriptor;
import org.gardavan.pluginx.PluginResourceDescriptor;

public abstract class AbstractPluginDescriptorReader<T extends PluginDescriptor> {
    protected String tmpdir;
    protected PluginDescriptor pluginDescriptor;

    public AbstractPluginDescriptorReader(String tmpdir) {
        this.tmpdir = tmpdir;
    }

    protected abstract T readPackageDescriptor(String packagePath,
            String pluginDescriptorFile) throws IOException;

    public abstract T readPackageDescriptor(String packagePath) throws IOException;

    /** Unpacks the zip into a folder of the temporary folder, reads it and hands it to the handler. */
    public T readZipDescriptor(InputStream zip, PluginDirHandler<T> handler)
            throws IOException {
        File dir = new File(tmpdir, UUID.randomUUID().toString()).getCanonicalFile();
        try {
            unzip(zip, dir);
            T descriptor = readPackageDescriptor(dir.getPath());
            return handler.handle(dir.getPath(), descriptor);
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    protected void unzip(InputStream zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            File file = new File(dir, entry.getName()).getCanonicalFile();
            if (!file.toPath().startsWith(dir.toPath())) {
                throw new IOException("Entry outside the package: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
        }
    }

    /** resDescs/*.xml: one resource descriptor per file, named after the file. */
    protected void readPluginResources(String packagePath) throws IOException {
        for (File file : listFiles(packagePath, "resDescs", ".xml")) {
            try {
                pluginDescriptor.getPluginResourceDescriptors().add(new PluginResourceDescriptor(
                        file.getName().replaceFirst("\\.xml$", ""),
                        ParameterUtils.fromXmlFile2Group(file.getPath())));
            } catch (Exception e) {
                throw new IOException("Can't read " + file, e);
            }
        }
    }

    /** deps/*.jar that plugin.xml does not list yet. */
    protected void readDependencies(String packagePath) {
        for (File file : listFiles(packagePath, "deps", ".jar")) {
            if (!pluginDescriptor.getDependencies().contains(file.getName())) {
                pluginDescriptor.getDependencies().add(file.getName());
            }
        }
    }

    /** The first image under portraits/, as base64. */
    protected void readPortrait(String packagePath) throws IOException {
        for (File file : listFiles(packagePath, "portraits", "")) {
            pluginDescriptor.setPortrait(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            return;
        }
    }

    private File[] listFiles(String packagePath, String folder, String suffix) {
        File[] files = new File(packagePath, folder).listFiles(
                f -> f.isFile() && f.getName().endsWith(suffix));
        return files == null ? new File[0] : files;
    }
}
