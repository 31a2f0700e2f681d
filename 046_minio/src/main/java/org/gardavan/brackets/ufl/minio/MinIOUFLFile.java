/*
 * Represents a single MinIO object as a UniformFile whose content is read and replaced through the
 * shared MinIOFileSystem at its real path, the base path plus the UFL path. Size and modification
 * time come from the bean captured at construction, so writes through this object do not update
 * them. Listing and append mode are rejected with UnsupportedOperationException.
 */
package org.gardavan.brackets.ufl.minio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class MinIOUFLFile extends AbstractUniformFile {

    protected FileBean fileBean;
    protected MinIOFileSystem fileSystem;
    protected String realPath;

    public MinIOUFLFile(UFL ufl, String basePath, FileBean fileBean, MinIOFileSystem fileSystem, String currentUser) {
        super(ufl, false, currentUser);
        Validate.notNull(basePath, "basePath is null!");
        Validate.notNull(fileBean, "fileBean is null!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.fileBean = fileBean;
        this.fileSystem = fileSystem;
        this.realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
        throw new UnsupportedOperationException("");
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern) throws IOException {
        throw new UnsupportedOperationException("");
    }


    @Override
    protected InputStream innerGetInputStream() throws IOException {
        return fileSystem.getInputStream(this.realPath);
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append) throws IOException {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        return new MinIOOutputStream(this.realPath, this.fileSystem);
    }

    @Override
    protected void innerWrite(InputStream is, boolean append) throws IOException {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        // Passes -1 as the length, while the broker passes 0 when it creates an empty object.
        fileSystem.writeFile(this.realPath, is, -1);
    }

    @Override
    public long getLastModifiedTime() throws IOException {
        return fileBean.getLastModifiedTime();
    }

    @Override
    public long getSize() throws IOException {
        return fileBean.getSize();
    }

    @Override
    public String getOwner() throws IOException {
        return null;
    }

    @Override
    public String getGroup() throws IOException {
        return null;
    }

    @Override
    public String getPermissions() throws IOException {
        return fileSystem.getPermissions(this.realPath);
    }
}
