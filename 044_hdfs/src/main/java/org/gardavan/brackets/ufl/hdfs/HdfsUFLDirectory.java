/*
 * Represents one HDFS directory as a UniformFile, holding the FileStatus it was built with and the
 * broker's shared FileSystem. Metadata getters answer from that stored status, so they show the
 * directory as it was when the object was made. Each listing call reads the directory's direct
 * children afresh. Each child is wrapped as a UFL, or as a new HdfsUFLDirectory or HdfsUFLFile
 * that shares the same base path, FileSystem and user. Both stream methods return null.
 */
package org.gardavan.brackets.ufl.hdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;

public class HdfsUFLDirectory extends AbstractUniformFile {
    private static final long serialVersionUID = 1L;
    protected FileSystem fileSystem;
    protected String basePath;
    protected FileStatus fileStatus;
    /**
     * Built as basePath, then the UFL path, then "/", for example "/data/x/" for basePath "/data"
     * and path "/x". Every listing starts from this path.
     */
    protected String realPath;

    public HdfsUFLDirectory(UFL ufl, String basePath, FileStatus fileStatus,
            FileSystem fileSystem, String currentUser) {
        // The true flag marks this object as a directory.
        super(ufl, true, null);
        // Validate.notNull throws NullPointerException with the given message, so a missing
        // FileSystem, base path or status fails at construction rather than at first use.
        Validate.notNull(fileSystem, "fileSystem is null!", new Object[0]);
        Validate.notNull(basePath, "basePath is null!", new Object[0]);
        Validate.notNull(fileStatus, "fileStatus is null!", new Object[0]);
        this.fileSystem = fileSystem;
        this.basePath = basePath;
        this.fileStatus = fileStatus;
        this.currentUser = currentUser;
        realPath = String.format("%s%s/", basePath, ufl.getPath());
    }

    @Override
    public long getLastModifiedTime() throws IOException {
        return fileStatus.getModificationTime();
    }

    @Override
    public long getSize() throws IOException {
        return fileStatus.getLen();
    }

    @Override
    public String getOwner() throws IOException {
        return fileStatus.getOwner();
    }

    @Override
    public String getGroup() throws IOException {
        return fileStatus.getGroup();
    }

    @Override
    public String getPermissions() throws IOException {
        // Compares the owner with the user found at initialization. The owner gets the user bits
        // and anyone else gets the other bits; group bits are not consulted. SYMBOL is the
        // action's three-letter form, such as "rwx" or "r-x".
        if (fileStatus.getOwner().equals(currentUser)) {
            return fileStatus.getPermission().getUserAction().SYMBOL;
        } else {
            return fileStatus.getPermission().getOtherAction().SYMBOL;
        }
    }

    @Override
    protected InputStream innerGetInputStream() {
        // A directory has no byte content, so no stream is returned.
        return null;
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append) {
        return null;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {

        // Lists only the direct children of realPath.
        FileStatus[] statusList = getFileStatuses(pattern);

        List<UFL> files = new LinkedList<UFL>();
        for (int i = 0; i < statusList.length; i++) {
            // FILE keeps files, DIRECTORY keeps directories, and any other type keeps both. Child
            // UFLs reuse this directory's broker URL followed by the path relative to basePath, so
            // they resolve against the same broker.
            if (statusList[i].isDirectory() && fileType != FileType.FILE) {
                URI uri = statusList[i].getPath().toUri();
                String relativePath = UFLHelper.extractRelativePath(
                        uri.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                files.add(ufl);
            } else {
                if (fileType != FileType.DIRECTORY && !statusList[i].isDirectory()) {
                    URI uri = statusList[i].getPath().toUri();
                    String relativePath = UFLHelper.extractRelativePath(
                            uri.getPath(), basePath);
                    UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
                            relativePath));
                    files.add(ufl);
                }
            }
        }

        return files;
    }

    private FileStatus[] getFileStatuses(String pattern) throws IOException {
        FileStatus[] statusList;
        if (pattern != null) {
            PathFilter filter = new PatternPathFilter(pattern);

            // A pattern keeps only children whose final name matches it in full; with null, all
            // children are listed.
            statusList = fileSystem.listStatus(new Path(realPath), filter);
        } else {
            statusList = fileSystem.listStatus(new Path(realPath));
        }
        return statusList;
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException {
        FileStatus[] statusList = getFileStatuses(pattern);

        List<UniformFile> files = new LinkedList<UniformFile>();
        for (int i = 0; i < statusList.length; i++) {
            // Each child is wrapped with the status the listing already returned, so nothing is
            // looked up again per entry. Children share this directory's FileSystem and current
            // user.
            if (statusList[i].isDirectory() && fileType != FileType.FILE) {
                URI uri = statusList[i].getPath().toUri();
                String relativePath = UFLHelper.extractRelativePath(
                        uri.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                UniformFile file = new HdfsUFLDirectory(ufl, basePath,
                        statusList[i], fileSystem, currentUser);
                files.add(file);
            } else {
                if (fileType != FileType.DIRECTORY && !statusList[i].isDirectory()) {
                    URI uri = statusList[i].getPath().toUri();
                    String relativePath = UFLHelper.extractRelativePath(
                            uri.getPath(), basePath);
                    UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                    UniformFile file = new HdfsUFLFile(ufl, basePath,
                            statusList[i], fileSystem, currentUser);
                    files.add(file);
                }
            }
        }

        return files;
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        // we don't support this
    }

}
