/*
 * Builds a FastDFSConnectionSettings from a configuration parameter group, reading each value
 * under the key constants declared here. Tracker and storage address and port are read with no
 * default given, while storage path falls back to 0 and the file directory to an empty string.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import org.gardavan.brackets.util.ConnectionSettingsUtils;
import org.gardavan.configx.parameter.GroupParameter;

public class FastDFSConfigurationUtils extends ConnectionSettingsUtils {

    public static final String TRACKER_ADDRESS = "trackerAddress";

    public static final String TRACKER_PORT = "trackerPort";

    public static final String STORAGE_ADDRESS = "storageAddress";

      public static final String STORAGE_PORT = "storagePort";

    public static final String STORAGE_PATH = "storagePath";

    /**
     * Holds the comma-separated group and remote name of the directory CSV, which
     * FastDFSFileSystem splits to locate it.
     */
    public static final String UFLFS_FILE_DIR = "fileDir";



    public static FastDFSConnectionSettings readConnectionSettings(
            GroupParameter groupParameter) {
        FastDFSConnectionSettings connectionSettings = new FastDFSConnectionSettings();
        connectionSettings
                .setTrackerAddress(groupParameter.getParameterValue(TRACKER_ADDRESS));
        connectionSettings
                .setTrackerPort(groupParameter.getParameterValueAsInt(TRACKER_PORT));
        connectionSettings
                .setStorageAddress(groupParameter.getParameterValue(STORAGE_ADDRESS));
        connectionSettings
                .setStoragePort(groupParameter.getParameterValueAsInt(STORAGE_PORT));
        // storagePath is read as an integer index, not a filesystem path.
        connectionSettings
                .setStoragePath(groupParameter.getParameterValueAsInt(STORAGE_PATH, 0));
        connectionSettings
                .setFileDir(groupParameter.getParameterValue(UFLFS_FILE_DIR, ""));
        return connectionSettings;
    }

}
