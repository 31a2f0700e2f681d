/*
 * Plain mutable holder for the tracker and storage endpoints, the storage path index and the
 * directory-file locator used by FastDFSFileSystem, with no validation.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

public class FastDFSConnectionSettings {

    private String trackerAddress;
    private int trackerPort;
    private String storageAddress;
    private int storagePort;
    /**
     * Passed as the third StorageServer constructor argument.
     */
    private int storagePath;

    /**
     * Expected as "group,remoteName" of the directory CSV; when empty, exists, isDirectory and
     * getFileAttribute answer without contacting storage.
     */
    private String fileDir;


    public String getTrackerAddress() {
        return trackerAddress;
    }

    public void setTrackerAddress(String trackerAddress) {
        this.trackerAddress = trackerAddress;
    }

    public int getTrackerPort() {
        return trackerPort;
    }

    public void setTrackerPort(int trackerPort) {
        this.trackerPort = trackerPort;
    }

    public String getStorageAddress() {
        return storageAddress;
    }

    public void setStorageAddress(String storageAddress) {
        this.storageAddress = storageAddress;
    }

    public int getStoragePort() {
        return storagePort;
    }

    public void setStoragePort(int storagePort) {
        this.storagePort = storagePort;
    }

    public int getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(int storagePath) {
        this.storagePath = storagePath;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }
}
