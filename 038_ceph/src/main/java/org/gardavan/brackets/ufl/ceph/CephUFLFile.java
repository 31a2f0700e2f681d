/*
 * Represents one file in a CephFileSystem at basePath followed by the UFL path. Reads stream
 * straight from the file system, and writes replace the whole content; append mode and listing
 * throw UnsupportedOperationException. Size and modification time come from the FileBean given at
 * construction, so writes made through this handle do not change them.
 */
package org.gardavan.brackets.ufl.ceph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class CephUFLFile extends AbstractUniformFile {

    protected FileBean fileBean;

    protected CephFileSystem fileSystem;

    protected String realPath;

    public CephUFLFile(UFL ufl, String basePath, FileBean fileBean,
            CephFileSystem fileSystem, String currentUser) {
        super(ufl, false, currentUser);
        Validate.notNull(basePath, "basePath is null!");
        Validate.notNull(fileBean, "fileBean is null!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.fileBean = fileBean;
        this.fileSystem = fileSystem;
        // Joined without a separator, as the broker joins baseDir and path: basePath "/data" and
        // path "/a.txt" give "/data/a.txt".
        realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException {
        throw new UnsupportedOperationException("");
    }

    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        throw new UnsupportedOperationException("");
    }

    protected InputStream innerGetInputStream() throws IOException {
        return fileSystem.getInputStream(realPath);
    }

    protected OutputStream innerGetOutputStream(boolean append)
            throws IOException {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        return new CephOutputStream(realPath, fileSystem);
    }

    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        // The whole input is read into memory first because writeFile takes the length up front,
        // so memory use equals the content size.
        byte[] data = IOUtils.toByteArray(is);
        fileSystem.writeFile(realPath, new ByteArrayInputStream(data), data.length);
    }

    public long getLastModifiedTime() throws IOException {
        return fileBean.getLastModifiedTime();
    }

    public long getSize() throws IOException {
        return fileBean.getSize();
    }

    /**
     * No owner or group is reported (both null), and permissions are always the fixed "rw-".
     */
    public String getOwner() throws IOException {
        return null;
    }

    public String getGroup() throws IOException {
        return null;
    }

    public String getPermissions() throws IOException {
        return "rw-";
    }
}
