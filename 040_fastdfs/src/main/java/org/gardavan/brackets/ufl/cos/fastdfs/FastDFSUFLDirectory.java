/*
 * Represents a FastDFS directory as a UniformFile that can list its entries but cannot be read or
 * written. Its store path is the base path joined to the UFL path. Listings run on that path, and
 * each entry becomes a UFL under the same broker URL. Each entry is wrapped as a new directory or
 * file that shares this file system and user. Apart from the modification time, metadata is fixed:
 * size 0, no owner or group, and permissions rw-.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;

public class FastDFSUFLDirectory extends AbstractUniformFile {

    /**
     * Attributes captured when this object was built; this class never refreshes them.
     */
    protected FileBean fileBean;

    protected FastDFSFileSystem fileSystem;

    protected String basePath;

    protected String realPath;

    public FastDFSUFLDirectory(UFL ufl, String basePath, FileBean fileBean,
            FastDFSFileSystem fileSystem, String currentUser) {
        super(ufl, true, currentUser);
        // Validate.notNull throws NullPointerException with the given message, so a missing base
        // path, bean or file system fails at construction rather than on first use.
        Validate.notNull(basePath, "basePath is null!");
        Validate.notNull(fileBean, "fileBean is null!");
        Validate.notNull(fileSystem, "fileSystem is null!");

        this.fileBean = fileBean;
        this.fileSystem = fileSystem;
        this.basePath = basePath;

        // Example: basePath /root and UFL path /docs give /root/docs.
        this.realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException {
        List<FileBean> fileList = getFileBeans(pattern);
        List<UniformFile> files = new LinkedList<UniformFile>();

        for (FileBean fb : fileList) {
            // Each entry's full path gets a leading / before extractRelativePath strips basePath,
            // so a full path root/docs/a.txt is compared as /root/docs/a.txt.
            String filePath = '/' + fb.getFullPath();
            // Directories pass unless FILE is requested; files pass unless DIRECTORY is requested.
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
                        relativePath));
                // Children receive this directory's base path, file system and user, so they
                // resolve their paths the same way.
                UniformFile file = new FastDFSUFLDirectory(ufl, basePath, fb,
                        fileSystem, currentUser);
                files.add(file);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
                        relativePath));
                UniformFile file = new FastDFSUFLFile(ufl, basePath, fb,
                        fileSystem, currentUser);
                files.add(file);
            }
        }

        return files;
    }

    private List<FileBean> getFileBeans(String pattern) throws IOException {
        List<FileBean> fileList = null;
        if (pattern == null) {
            // A null pattern lists every entry under realPath; otherwise the file system filters
            // by the pattern.
            fileList = fileSystem.list(realPath);
        } else {
            fileList = fileSystem.list(realPath, pattern);
        }
        return fileList;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Same filter as innerListFiles, but returns bare UFLs.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UFL> files = new LinkedList<UFL>();

        for (FileBean fb : fileList) {
            String filePath = '/' + fb.getFullPath();
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
                        relativePath));
                files.add(ufl);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
                        relativePath));
                files.add(ufl);
            }
        }

        return files;
    }

    @Override
    protected InputStream innerGetInputStream() throws IOException {
        // A directory has no content stream; reading, writing and opening an output stream all
        // throw UnsupportedOperationException.
        throw new UnsupportedOperationException("");
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append)
            throws IOException {
        throw new UnsupportedOperationException("");
    }

    @Override
    protected void innerWrite(InputStream inputStream, boolean append)
            throws IOException {
        throw new UnsupportedOperationException("");
    }

    @Override
    public long getLastModifiedTime() throws IOException {
        return fileBean.getLastModifiedTime();
    }

    @Override
    public long getSize() throws IOException {
        // Reports size 0 regardless of contents.
        return 0;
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
        return "rw-";
    }
}
