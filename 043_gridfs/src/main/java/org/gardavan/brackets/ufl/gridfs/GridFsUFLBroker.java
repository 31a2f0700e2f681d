/*
 * Serves uniform file locations from GridFS by prefixing each UFL path with baseDir and passing
 * the result to a GridFsFileSystem, so baseDir's first segment, or the UFL's own if baseDir is
 * empty, selects the bucket. initialize must come before other calls: it builds and opens the file
 * system once, and destroy closes it again. Files and directories come back as GridFsUFLFile or
 * GridFsUFLDirectory wrappers around the file system's FileBean. Copy, move and rename stream a
 * file's content into a newly created target.
 */
package org.gardavan.brackets.ufl.gridfs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

public class GridFsUFLBroker extends AbstractUniformFileBroker {
    protected URI uri;
    protected GridFsFileSystem fileSystem;
    /**
     * Guards initialize and destroy so that each does its work once per open and close cycle.
     */
    protected boolean initialized = false;

    /**
     * Only stores configuration; no connection is made until initialize.
     */
    public GridFsUFLBroker(String url, String baseDir,
                           List<Parameterization> propParams) {
        super(url, baseDir, propParams);
        type = GridFsFileSystem.FS_TYPE;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException {
        if (!initialized) {
            fileSystem = new GridFsFileSystem(propParams,
                    authSettingsService);
            try {
                this.uri = new URI(String.format("%s/%s", fileSystem
                        .getURI().toString(), baseDir));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Build uri failed!", e);
            }
            // The flag is set only after open succeeds, so a failed connection lets a later
            // initialize try again.
            fileSystem.open();
            initialized = true;
        }
    }

    @Override
    public void destroy() throws IOException {
        // Clearing the flag first makes a repeat destroy do nothing, even if close throws.
        if (initialized) {
            initialized = false;
            fileSystem.close();
        }
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        // Paths are joined by plain concatenation, so baseDir "/docs" and UFL path "/a.txt" give
        // "/docs/a.txt", stored in bucket docs as "/a.txt".
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        return fileSystem.exists(path);
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        return fileSystem.isDirectory(path);
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        fileSystem.mkDirs(path);
    }

    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        // Writing an empty stream replaces any entries under the path with a zero-length file; the
        // returned bean is built locally with the current time and is not read back.
        fileSystem.uploadStream(path, new ByteArrayInputStream(new byte[0]));
        FileBean fileBean = new FileBean(ufl.getName(), false, 0,
                System.currentTimeMillis());

        return new GridFsUFLFile(ufl, baseDir, fileBean,
                fileSystem);
    }

    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        // A missing path surfaces as FileNotFoundException from getFileAttribute, and a bucket
        // root opens as a directory.
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory()) {
            return new GridFsUFLDirectory(ufl, baseDir,
                    fileBean, fileSystem);
        }
        return new GridFsUFLFile(ufl, baseDir, fileBean,
                fileSystem);
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir,
                ufl.getPath());
        // Deletion is always recursive, so a directory goes together with its contents, and the
        // result is true whenever no exception is thrown.
        fileSystem.delete(path, true);
        return true;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // FILE keeps only files, DIRECTORY only directories, and any other file type keeps both;
        // each entry's full path is made relative to baseDir and appended to the broker url to
        // form the UFL.
        List<FileBean> fileList = getFileBeans(pattern);
        List<UFL> files = new LinkedList<>();
        for (FileBean fb : fileList) {
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format(
                        "%s%s", url, relativePath));
                files.add(ufl);
            } else if (!fb.isDirectory() && fileType != FileType.DIRECTORY) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format(
                        "%s%s", url, relativePath));
                files.add(ufl);
            }
        }

        return files;

    }

    private List<FileBean> getFileBeans(String pattern) throws IOException {
        List<FileBean> fileList;
        // An empty baseDir becomes "/" because list rejects empty paths; a null pattern lists
        // direct children, and any other pattern is applied as a regular expression.
        if (pattern == null) {
            fileList = fileSystem
                    .list(baseDir.isEmpty() ? "/" : baseDir);
        } else {
            fileList = fileSystem.list(
                    baseDir.isEmpty() ? "/" : baseDir, pattern);
        }
        return fileList;
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        String path = String.format("%s%s", baseDir,
                original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory()) {
            throw new BracketRuntimeException(String.format("%s isDirectory", path));
        }
        GridFsUFLFile gridFsUFLFile = new GridFsUFLFile(original, baseDir, fileBean, fileSystem);

        InputStream inputStream = gridFsUFLFile.getInputStream();
        createFile(target);
        UniformFile uniformFile = openFile(target);
        uniformFile.write(inputStream, false);

        deleteFile(original);
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        String path = String.format("%s%s", baseDir,
                original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory()) {
            throw new BracketRuntimeException(String.format("%s isDirectory", path));
        }
        GridFsUFLFile gridFsUFLFile = new GridFsUFLFile(original, baseDir, fileBean, fileSystem);

        InputStream inputStream = gridFsUFLFile.getInputStream();
        createFile(target);
        UniformFile uniformFile = openFile(target);
        uniformFile.write(inputStream, false);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        String path = String.format("%s%s", baseDir,
                original.getPath());
        FileBean fileBean = fileSystem.getFileAttribute(path);
        if (fileBean.isDirectory()) {
            throw new BracketRuntimeException(String.format("%s isDirectory", path));
        }
        GridFsUFLFile gridFsUFLFile = new GridFsUFLFile(original, baseDir, fileBean, fileSystem);

        InputStream inputStream = gridFsUFLFile.getInputStream();
        createFile(target);
        UniformFile uniformFile = openFile(target);
        uniformFile.write(inputStream, false);

        deleteFile(original);
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
        List<FileBean> fileList = getFileBeans(pattern);
        List<UniformFile> files = new LinkedList<>();
        for (FileBean fb : fileList) {
            UniformFile file;
            if (fb.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format(
                        "%s%s", url, relativePath));

                file = new GridFsUFLDirectory(ufl, baseDir, fb, fileSystem);
                files.add(file);
            } else if (!fb.isDirectory() && fileType != FileType.DIRECTORY) {
                String relativePath = UFLHelper.extractRelativePath(
                        fb.getFullPath(), baseDir);
                UFL ufl = new UFL(String.format(
                        "%s%s", url, relativePath));
                file = new GridFsUFLFile(ufl, baseDir, fb, fileSystem);
                files.add(file);
            }

        }

        return files;
    }
}
