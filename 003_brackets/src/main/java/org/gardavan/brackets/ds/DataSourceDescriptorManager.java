/*
 * Loads data source descriptors from the XML files found on the class path under a package, and
 * looks them up by name or type, by category or by factory class. The no-argument constructor
 * fills a static map once, and every instance built that way shares it. The path constructor fills
 * a map for that instance only and clears the global flag. Each query reads whichever map the flag
 * selects. A descriptor is keyed by its name and by each of its types, so one descriptor can sit
 * under several keys.
 */
package org.gardavan.brackets.ds;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.util.DataSourceDescriptorUtils;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.util.xml.XmlAccessException;

/**
 * 数据源描述管理器
 */
public class DataSourceDescriptorManager {
    public static final String DATA_SOURCE_DESCRIPTOR_PATH = "dsDescriptors";

    /**
     * Shared by all instances in global mode; null until the first global instance is built.
     */
    private static Map<String, DataSourceDescriptor> globalDataSourceDescriptors = null;

    protected boolean global = true;
    /**
     * Stays null in global mode; filled only by the path constructor.
     */
    protected Map<String, DataSourceDescriptor> dataSourceDescriptors = null;

    public DataSourceDescriptorManager() throws IOException, XmlAccessException {
        // Only the first global instance loads the map; later instances reuse it without rereading
        // the files.
        if(globalDataSourceDescriptors == null) {
            globalDataSourceDescriptors = loadDescriptors(DATA_SOURCE_DESCRIPTOR_PATH);
        }        
    }

    /**
     * The class lock serializes calls to this factory, so concurrent callers of it do not load the
     * shared map twice.
     */
    public static synchronized DataSourceDescriptorManager createDataSourceDescriptorManager() throws IOException, XmlAccessException {
        return new DataSourceDescriptorManager();
    }
    
    public DataSourceDescriptorManager(String descriptorsPath)
            throws IOException, XmlAccessException {
        // Rejects a null or empty path before charAt(0) in loadDescriptors could fail on it.
        Validate.notEmpty(descriptorsPath, "descriptorsPath is empty!");
        this.dataSourceDescriptors = loadDescriptors(descriptorsPath);
        this.global = false;
    }

    protected static Map<String, DataSourceDescriptor> loadDescriptors(
            String descriptorsPath) throws IOException, XmlAccessException {
        // Turns a resource-style path into a package name, e.g. "/conf/ds" becomes "conf.ds".
        if (descriptorsPath.charAt(0) == '/') {
            descriptorsPath = descriptorsPath.substring(1);
        }
        descriptorsPath = descriptorsPath.replace('/', '.');
        Set<URL> urls = ClassLoaderUtils.scanPackage(descriptorsPath,
                new ClassLoaderUtils.FileNameFilter() {

                    @Override
                    public boolean isMatch(String fileName) {
                        return fileName.endsWith(".xml");
                    }
                }, false);
        return loadDescriptors(urls);
    }

    protected static Map<String, DataSourceDescriptor> loadDescriptors(
            Set<URL> urls) throws XmlAccessException {
        Map<String, DataSourceDescriptor> dataSourceDescriptorMap = new HashMap<>();
        DataSourceDescriptor dataSourceDescriptor;
        for (URL url : urls) {
            dataSourceDescriptor = DataSourceDescriptorUtils
                    .loadDataSourceDescriptor(url.toString());
            // The name key uses put, so a later descriptor with the same name replaces an earlier
            // one. Type keys use putIfAbsent, so they never displace an existing name or type
            // entry.
            dataSourceDescriptorMap.put(dataSourceDescriptor.getName(),
                    dataSourceDescriptor);
            if (dataSourceDescriptor.getTypes() != null) {
                for (String type : dataSourceDescriptor.getTypes()) {
                    dataSourceDescriptorMap.putIfAbsent(type, dataSourceDescriptor);
                }
            }
        }
        return dataSourceDescriptorMap;
    }

    public Set<DataSourceDescriptor> getAllDataSourceDescriptors() {
        if (global) {
            // Builds a new set each call, so changes to it do not touch the map. A descriptor
            // stored under several keys appears once.
            return new HashSet<>(globalDataSourceDescriptors.values());
        } else {
            return new HashSet<>(dataSourceDescriptors.values());
        }
    }

    /**
     * Matches either a descriptor name or one of its types; returns null when no key matches.
     */
    public DataSourceDescriptor getDataSourceDescriptorByType(String type) {
        if (global) {
            return globalDataSourceDescriptors.get(type);
        } else {
            return dataSourceDescriptors.get(type);
        }
    }

    public Set<DataSourceDescriptor> getDataSourceDescriptors(
            DataSourceCategory dataSourceCategory) {
        Set<DataSourceDescriptor> descriptors = new HashSet<>();
        Collection<DataSourceDescriptor> orgDataSourceDescriptors;
        if (global) {
            orgDataSourceDescriptors = globalDataSourceDescriptors.values();
        } else {
            orgDataSourceDescriptors = dataSourceDescriptors.values();
        }
        for (DataSourceDescriptor dataSourceDescriptor : orgDataSourceDescriptors) {
            // Compares categories by reference, not with equals.
            if (dataSourceDescriptor.getDataSourceCategory() == dataSourceCategory) {
                descriptors.add(dataSourceDescriptor);
            }
        }

        // Returns null instead of an empty set, so callers must check for null.
        if (descriptors.size() == 0) {
            return null;
        }

        return descriptors;
    }

    public Set<DataSourceDescriptor> getDataSourceDescriptorsByFactory(String factoryClass) {
        Set<DataSourceDescriptor> descriptors = new HashSet<>();
        Collection<DataSourceDescriptor> orgDataSourceDescriptors;
        if (global) {
            orgDataSourceDescriptors = globalDataSourceDescriptors.values();
        } else {
            orgDataSourceDescriptors = dataSourceDescriptors.values();
        }
        for (DataSourceDescriptor dataSourceDescriptor : orgDataSourceDescriptors) {
            // Requires an exact equals match on the factory class string; when nothing matches,
            // the method returns null, as the category query does.
            if (dataSourceDescriptor.getFactoryClass().equals(factoryClass)) {
                descriptors.add(dataSourceDescriptor);
            }
        }

        if (descriptors.size() == 0) {
            return null;
        }

        return descriptors;
    }

}
