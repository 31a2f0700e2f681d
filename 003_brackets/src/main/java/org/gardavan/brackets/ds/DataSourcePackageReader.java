/*
 * Reads a data source plugin package directory into a DataSourceDescriptor. It checks for
 * plugin.xml, keeps its raw text, and parses it through a DataSourceDescriptorFormatter wrapped in
 * a document formatter. It then verifies that the declared main archive file exists, lets
 * inherited readers add resources, dependencies and portrait, and collects Markdown help files.
 * The inherited pluginDescriptor field carries the descriptor between these steps, so the parse
 * must come first.
 */
package org.gardavan.brackets.ds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.pluginx.dev.AbstractPluginDescriptorReader;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.PathUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

/**
 * 数据源描述读取器
 */
public class DataSourcePackageReader
        extends AbstractPluginDescriptorReader<DataSourceDescriptor> {
    
    public DataSourcePackageReader(String tmpdir) {
        super(tmpdir);
    }

    @Override
    protected DataSourceDescriptor readPackageDescriptor(String packagePath,
            String pluginDescriptorFile) throws IOException {
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        DataSourceDescriptorFormatter descriptorFormatter = new DataSourceDescriptorFormatter();
        documentFormatter.setFormater(descriptorFormatter);

        try {
            documentFormatter.importObjectFromFile(pluginDescriptorFile);
            // Stores the parsed descriptor in the inherited field that dealMainArchive and the
            // later readers read from.
            pluginDescriptor = descriptorFormatter.getDataSourceDescriptor();
            dealMainArchive(packagePath);
            return (DataSourceDescriptor) pluginDescriptor;
        } catch (XmlAccessException e) {
            throw new BracketRuntimeException("Load datasource descriptor failed!", e);
        }        
    }

    protected void dealMainArchive(String packagePath)
            throws FileNotFoundException {
        // A package must name its main archive; a missing or empty name fails at once.
        if (((DataSourceDescriptor) pluginDescriptor).getMainArchive() == null
                || ((DataSourceDescriptor) pluginDescriptor).getMainArchive()
                .isEmpty()) {
            throw new BracketRuntimeException("The main archive is empty!");
        }

        // The archive name is appended directly to packagePath, so packagePath must already end
        // with a separator: for "/pkg/" and "main.jar" the file checked is "/pkg/main.jar".
        File archive = new File(String.format("%s%s", packagePath,
                ((DataSourceDescriptor) pluginDescriptor).getMainArchive()));
        if (!archive.exists()) {
            throw new FileNotFoundException(String.format(
                    "The main archive file '%s' doesn't existed!!",
                    archive.getName()));
        }
    }

    @Override
    public DataSourceDescriptor readPackageDescriptor(String packagePath)
            throws IOException {
        packagePath = PathUtils.translatePath2CanonicalPath(packagePath);
        // The canonical path is joined to the file name without adding a separator, the same way
        // as for the main archive and the helps directory.
        File pluginDescriptorFile = new File(
                String.format("%s%s", packagePath, "plugin.xml"));
        if (!pluginDescriptorFile.exists()) {
            throw new FileNotFoundException(
                    String.format("The %s doesn't exist in package %s!",
                            "plugin.xml", packagePath));
        }

        // The raw file text is read first but set on the descriptor only at the end, after parsing
        // and the inherited readers have run.
        String xmlConfiguration = InputStreamUtils
                .readAsString(new FileInputStream(pluginDescriptorFile));
 
        pluginDescriptor = readPackageDescriptor(packagePath,
                pluginDescriptorFile.getAbsolutePath());
        super.readPluginResources(packagePath);
        readDependencies(packagePath);
        readPortrait(packagePath);
        readHelps(packagePath);

        ((DataSourceDescriptor) pluginDescriptor)
                .setXmlConfiguration(xmlConfiguration);

        return (DataSourceDescriptor) pluginDescriptor;
    }

    protected void readHelps(String packagePath) throws IOException {
        Map<String, byte[]> helps = new HashMap<>();
        File helpDir = new File(String.format("%s%s", packagePath, "helps"));
        if (helpDir.exists()) {
            File[] files = helpDir.listFiles();
            // Only files ending in .md directly inside helps are read, whole, and keyed by file
            // name; subdirectories and other files are ignored, and a missing helps directory
            // leaves an empty map.
            for (File file : files) {
                if (file.getName().endsWith(".md")) {
                    String name = file.getName();
                    
                    byte[] bytes;
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        bytes = IOUtils.toByteArray(in);
                    }
                    helps.put(name, bytes);
                }
            }
        }
        ((DataSourceDescriptor) pluginDescriptor).setHelps(helps);
    }
}
