/*
 * Maps UFL paths onto a CephFileSystem by prefixing baseDir, and serves existence, directory,
 * create, open, delete, list, rename, copy and move requests through it. initialize() must run
 * first, because it creates and opens the file system and computes uri. initialize() and destroy()
 * toggle the initialized flag, so repeated calls do nothing. Listings turn the stored full paths
 * back into UFLs under url.
 */
package org.gardavan.brackets.ufl.ceph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

public class CephUFLBroker extends AbstractUniformFileBroker {

    public static final String FS_TYPE = "ceph";

    protected URI uri;

    protected CephFileSystem fileSystem;

    /**
     * Set only after the file system has opened and cleared by destroy(); both lifecycle methods
     * check it, so each acts once per cycle.
     */
    protected boolean initialized = false;

    public CephUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
    }

    protected boolean innerExist(UFL ufl) throws IOException {
        // Joined without a separator, so baseDir "/data" and path "/logs" give "/data/logs". For a
        // directory UFL the slash-terminated "/data/logs/" is checked, whereas innerIsDirectory
        // passes the bare path.
        String path = String.format("%s%s", baseDir, ufl.getPath());
        if (ufl.isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        return fileSystem.exists(path);
    }

    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        return fileSystem.isDirectory(path);
    }

    protected void innerMkDirs(UFL ufl) throws IOException {
        // Creates every ancestor in turn, each with a trailing slash: baseDir "/data" and path
        // "/a/b" call mkDirs with "/data/a/" and then "/data/a/b/". Empty segments from leading or
        // doubled slashes are skipped.
        String path = baseDir;
        for (String name : ufl.getPath().split("/")) {
            if (!name.isEmpty()) {
                path = path + "/" + name;
                fileSystem.mkDirs(path + "/");
            }
        }
    }

    protected UniformFile innerCreate(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // A new file is made by writing zero bytes and then reading its attributes back, so the
        // returned handle starts with the stored size and time.
        fileSystem.writeFile(path, new ByteArrayInputStream("".getBytes()), 0L);
        FileBean fileBean = fileSystem.getFileAttribute(path);
        return new CephUFLFile(ufl, baseDir, fileBean, fileSystem,
                fileSystem.getCurrentUser());
    }

    protected UniformFile innerOpen(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        if (ufl.isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        FileBean fileBean = fileSystem.getFileAttribute(path);
        // Whether a directory or a file handle is returned depends on the stored attribute, not on
        // ufl.isDirectory().
        if (fileBean.isDirectory()) {
            return new CephUFLDirectory(ufl, baseDir, fileBean, fileSystem,
                    fileSystem.getCurrentUser());
        }
        return new CephUFLFile(ufl, baseDir, fileBean, fileSystem,
                fileSystem.getCurrentUser());
    }

    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        if (ufl.isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        // Deletes recursively and reports true whenever no exception is thrown.
        fileSystem.delete(path, true);
        return true;
    }

    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Lists the whole base directory (root "/" when baseDir is empty), optionally filtered by
        // pattern. FileType.FILE drops directories, FileType.DIRECTORY drops files, and any other
        // type keeps both. Each full path gets a leading '/', has baseDir removed and is appended
        // to url.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UFL> files = new LinkedList<UFL>();
        for (FileBean fb : fileList) {
            String filePath = '/' + fb.getFullPath();
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            }
        }
        return files;
    }

    private List<FileBean> getFileBeans(String pattern) throws IOException {
        List<FileBean> fileList;
        if (pattern == null) {
            fileList = fileSystem.list(baseDir.isEmpty() ? "/" : baseDir);
        } else {
            fileList = fileSystem.list(baseDir.isEmpty() ? "/" : baseDir,
                    pattern);
        }
        return fileList;
    }

    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException {
        // Uses the same selection as innerList, but wraps each listed FileBean directly in a
        // handle, so no further attribute lookup is made per entry.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UniformFile> files = new LinkedList<UniformFile>();
        for (FileBean fb : fileList) {
            String filePath = '/' + fb.getFullPath();
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new CephUFLDirectory(ufl, baseDir, fb,
                        fileSystem, fileSystem.getCurrentUser());
                files.add(file);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(filePath,
                        baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new CephUFLFile(ufl, baseDir, fb, fileSystem,
                        fileSystem.getCurrentUser());
                files.add(file);
            }
        }
        return files;
    }

    public URI getURI() {
        return uri;
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException {
        if (!initialized) {
            // The file system is assigned before its URI is built and before it is opened. The
            // flag is set only after open() succeeds, so after any failure the next call builds a
            // new file system. uri is the file system's uri followed by baseDir.
            try {
                fileSystem = new CephFileSystem(propParams, authSettingsService);
                uri = new URI(String.format("%s%s", fileSystem.uri, baseDir));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("realurl is invalid!", e);
            }
            fileSystem.open();
            initialized = true;
        }
    }

    @Override
    public void destroy() throws IOException {
        if (initialized) {
            // The flag is cleared before close(), so if close() throws, a later destroy() does
            // nothing and a later initialize() builds a new file system.
            initialized = false;
            fileSystem.close();
        }
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        // Rename, copy and move prefix both paths with baseDir and, unlike exist, open and delete,
        // add no trailing slash for directories.
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        fileSystem.rename(originalPath, targetPath);
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        fileSystem.copy(originalPath, targetPath);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        fileSystem.move(originalPath, targetPath);
    }
}
