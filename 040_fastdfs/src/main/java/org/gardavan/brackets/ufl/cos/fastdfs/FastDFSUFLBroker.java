/*
 * Translates UFL-based file operations into calls on a FastDFSFileSystem, resolving each UFL to a
 * store path by putting the base directory in front of the UFL path. initialize builds that file
 * system from the connectionSettings group among the property parameters and opens it, and destroy
 * closes it. Every other operation uses this shared file system, so initialize must run first.
 * Listings are taken at the base directory and turned back into UFLs by stripping the base
 * directory and prefixing the broker URL.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.csource.fastdfs.StorageClient;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

public class FastDFSUFLBroker extends AbstractUniformFileBroker {
    /**
     * Name of the property parameter, cast to GroupParameter when found, that holds the FastDFS
     * connection settings.
     */
    public final static String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    /**
     * Built during initialize from the storage address and port; null until then.
     */
    protected URI uri;

    protected FastDFSFileSystem fileSystem;

    protected boolean initialized = false;

    public FastDFSUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
    }

    /**
     * Scans all property parameters. Each one named connectionSettings is cast to GroupParameter,
     * so another type under that name throws ClassCastException. A later match replaces the file
     * system and URI built from an earlier one.
     */
    protected void buildFastDfsFileSystem() {
        for (Parameterization p : propParams) {
            if (p.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                GroupParameter groupParameter = (GroupParameter) p;
                FastDFSConnectionSettings connectionSettings = FastDFSConfigurationUtils
                        .readConnectionSettings(groupParameter);
                fileSystem = new FastDFSFileSystem(connectionSettings);
                try {
                    uri = new URI(String.format(
                            "fastdfs://%s/%s",
                            connectionSettings.getStorageAddress(),
                            connectionSettings.getStoragePort()));
                } catch (URISyntaxException e) {
                    throw new BracketRuntimeException(e);
                }
            }
        }
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public synchronized void initialize(
            AuthSettingsService authSettingsService) throws IOException {
        // Idempotent under the lock; initialized is set only after open succeeds, so a failed open
        // can be retried with a freshly built file system.
        if (initialized) {
            return;
        }

        buildFastDfsFileSystem();
        fileSystem.open();
        initialized = true;
    }

    public StorageClient getClient(){
        return fileSystem.getClient();
    }

    @Override
    public synchronized void destroy() throws IOException {
        if (initialized) {
            // The flag is cleared before close, so even if close throws, a later initialize
            // rebuilds and reopens.
            initialized = false;
            fileSystem.close();
        }
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        // The path is a plain concatenation with no separator added: baseDir /root and UFL path
        // /a.txt give /root/a.txt. Directories are rejected with an unchecked
        // BracketRuntimeException before anything changes.
        String path = String.format("%s%s", baseDir, original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory())
            throw new BracketRuntimeException(String.format(
                    "%s isDirectory", path));

        String originalPath = String.format("%s%s", baseDir,
                original.getPath());
        String targetPath = String.format("%s%s", baseDir,
                target.getPath());
        fileSystem.rename(originalPath, targetPath);
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        // Same directory guard as rename; only single files are copied.
        String path = String.format("%s%s", baseDir, original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory())
            throw new BracketRuntimeException(String.format(
                    "%s isDirectory", path));

        String originalPath = String.format("%s%s", baseDir,
                original.getPath());
        String targetPath = String.format("%s%s", baseDir,
                target.getPath());
        fileSystem.copy(originalPath, targetPath);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        String path = String.format("%s%s", baseDir, original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory())
            throw new BracketRuntimeException(String.format(
                    "%s isDirectory", path));

        String originalPath = String.format("%s%s", baseDir,
                original.getPath());
        String targetPath = String.format("%s%s", baseDir,
                target.getPath());
        // Passes both resolved paths to the file system's remove method, after the same directory
        // guard as rename.
        fileSystem.remove(originalPath, targetPath);
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // Directory UFLs are checked with a trailing slash, except the bare root: /data/a becomes
        // /data/a/, while / stays /.
        if (ufl.isDirectory()) {
            if (!path.equals("/"))
                path = path + "/";
        }

        return fileSystem.exists(path);
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        return fileSystem.isDirectory(path);
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        fileSystem.mkDirs(path);
    }

    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // Creates the file by writing an empty stream, then reads its attributes back so the
        // returned object holds stored values. The strings writeFile returns are joined with
        // commas, so a and b give a,b, and passed as the last constructor argument.
        String[] fileInfo = fileSystem.writeFile(path, new ByteArrayInputStream(
                "".getBytes()));
        FileBean fileBean = fileSystem.getFileAttribute(path);
        return new FastDFSUFLFile(ufl, baseDir, fileBean,
                fileSystem, StringUtils.join(fileInfo, ","));
    }

    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        // The stored attributes, not the UFL, decide which wrapper type is returned.
        if (fileBean.isDirectory()) {
            return new FastDFSUFLDirectory(ufl, baseDir, fileBean,
                    fileSystem, "");
        } else {
            return new FastDFSUFLFile(ufl, baseDir, fileBean,
                    fileSystem, "");
        }
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // Deletes recursively and reports true whenever delete returns without throwing.
        fileSystem.delete(path, true);
        return true;
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException {
        // Lists only the base directory itself, using / when baseDir is empty. Directories are
        // kept unless FILE is requested and files unless DIRECTORY is requested, so ALL keeps
        // both.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UniformFile> files = new LinkedList<UniformFile>();

        for (FileBean fb : fileList) {
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new FastDFSUFLDirectory(ufl, baseDir,
                        fb, fileSystem, "");
                files.add(file);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new FastDFSUFLFile(ufl, baseDir, fb,
                        fileSystem, "");
                files.add(file);
            }
        }
        return files;
    }

    private List<FileBean> getFileBeans(String pattern) throws IOException {
        List<FileBean> fileList;
        if (pattern == null) {
            // A null pattern lists every entry; otherwise the pattern is passed to the file
            // system's filtered list.
            fileList = fileSystem.list(baseDir.isEmpty()?"/":baseDir);
        } else {
            fileList = fileSystem.list(baseDir.isEmpty()?"/":baseDir, pattern);
        }
        return fileList;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Same listing and filtering as innerListFiles, but returns UFLs without wrapping them in
        // file objects.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UFL> files = new LinkedList<UFL>();

        for (FileBean fb : fileList) {
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            } else if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            }
        }

        return files;
    }
}
