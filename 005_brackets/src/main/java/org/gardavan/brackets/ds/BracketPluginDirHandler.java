/*
 * Uploads a data source plugin's jars, unpacked under a temp directory, through a JarGate. handle
 * resolves the descriptor's declared dependencies into jar names, requires the main archive to
 * exist, uploads it first and then each dependency jar from the deps subdirectory, and returns the
 * same descriptor object.
 */
package org.gardavan.brackets.ds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.pluginx.JarBean;
import org.gardavan.pluginx.PluginDescriptor;
import org.gardavan.pluginx.dev.PluginDirHandler;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.pluginx.util.DependencyUtils;

public class BracketPluginDirHandler implements
        PluginDirHandler<DataSourceDescriptor> {
    private JarGate        jarGate;

    public BracketPluginDirHandler(JarGate jarGate) {
        this.jarGate = jarGate;
    }

    @Override
    public DataSourceDescriptor handle(String tempDir,
            PluginDescriptor pluginDescriptor)
            throws IOException {
        // The cast fails with ClassCastException for any descriptor that is not a
        // DataSourceDescriptor.
        DataSourceDescriptor dataSourceDescriptor = (DataSourceDescriptor) pluginDescriptor;
        List<String> dependencies = dataSourceDescriptor.getDependencies();
        // LinkedHashSet keeps the resolved jar order and drops duplicate paths, so each jar is
        // uploaded once.
        Set<String> resultDepsJars = new LinkedHashSet<String>();
        Set<JarBean> jarBeans = DependencyUtils
                .calcJarBeans(new LinkedHashSet<String>(dependencies));
        for (JarBean jarBean : jarBeans) {
            resultDepsJars
                    .add(String.format("%s/%s/%s", tempDir, "deps", jarBean.getJar()));
        }
        String localMainArchiveFile = String.format("%s/%s",
                tempDir, dataSourceDescriptor.getMainArchive());
        File file = new File(localMainArchiveFile);
        // Only the main archive is required; a missing dependency jar is passed over without error
        // by uploadJar.
        if (file.exists() && file.isFile()) {
            // Uploaded under its bare file name, so the remote name drops the temp directory part.
            uploadJar(file.getName(), file, true);
        } else {
            throw new BracketRuntimeException(
                    String.format("mainArchiveFile '%s' does not exists..",
                            localMainArchiveFile));
        }
        for (String jar : resultDepsJars) {
            File f = new File(jar);
            uploadJar(f.getName(), f, true);
        }
        return dataSourceDescriptor;
    }

    protected void uploadJar(String remoteFile, File localFile,
            boolean overwrite) throws IOException {
        if (localFile.exists() && localFile.isFile()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(localFile);
                jarGate.uploadJar(remoteFile, inputStream, overwrite);
            } finally {
                // Closed in finally so the file handle is released even when the upload throws.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }
}
