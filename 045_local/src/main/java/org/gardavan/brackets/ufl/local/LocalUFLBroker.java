/*
 * Maps UFL paths onto files under one base directory on the local disk. Each path-based operation
 * joins baseDir and the UFL path by plain concatenation and then uses java.io.File or commons-io,
 * so the separator between them must come from the UFL path or the end of baseDir. The listing
 * methods read only the base directory and rebuild a UFL for each entry from the broker url plus
 * the entry's path relative to baseDir. Opening, creating and listing produce LocalUFLDirectory or
 * LocalUFLFile objects that share the same baseDir and the JVM user name.
 */
package org.gardavan.brackets.ufl.local;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.util.io.PatternFileNameFilter;

public class LocalUFLBroker extends AbstractUniformFileBroker {

    public static final String FS_TYPE = "lfs";

    /**
     * Base directory as a File with a slash appended; innerListFiles and innerList always list
     * this directory.
     */
    protected File dir;

    /**
     * Name of the JVM's user, handed to every file object so getPermissions can choose between
     * owner and other bits.
     */
    protected String userName;

    protected URI uri;

    public LocalUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
        dir = new File(this.baseDir + "/");
        userName = System.getProperty("user.name");
        try {
            // For baseDir /data this gives file:/data; if the string is not a valid URI the field
            // stays null and getURI returns null.
            uri = new URI(String.format("file:%s", this.baseDir));
        } catch (URISyntaxException e) {
        }
    }

    @Override
    public URI getURI() {
        return uri;
    }

    /**
     * Does nothing, so the auth settings passed in are ignored; destroy below is likewise empty.
     */
    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException {
    }

    @Override
    public void destroy() throws IOException {
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        String oldPath = String.format("%s%s", baseDir, original.getPath());
        String newPath = String.format("%s%s", baseDir, target.getPath());
        File file = new File(oldPath);
        // renameTo reports failure only by returning false, which is turned into an unchecked
        // BracketRuntimeException here.
        if (!file.renameTo(new File(newPath))) {
            throw new BracketRuntimeException("rename failed");
        }
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        String oldPath = String.format("%s%s", baseDir, original.getPath());
        String newPath = String.format("%s%s", baseDir, target.getPath());
        FileUtils.copyFile(new File(oldPath), new File(newPath));
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        String oldPath = String.format("%s%s", baseDir, original.getPath());
        String newPath = String.format("%s%s", baseDir, target.getPath());
        FileUtils.moveFile(new File(oldPath), new File(newPath));
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        // A path of length one or zero, such as / or an empty path, names the base directory
        // itself and is skipped; otherwise mkdirs also creates any missing parents.
        if (ufl.getPath().length() > 1) {
            String path = String.format("%s%s", baseDir, ufl.getPath());
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());

        // The joined path is empty only when both baseDir and the UFL path are empty, and it then
        // falls back to the file system root.
        if (StringUtils.isEmpty(path)) {
            path = "/";
        }

        File file = new File(path);
        return file.exists();
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        if (StringUtils.isEmpty(path)) {
            path = "/";
        }

        File file = new File(path);
        return file.isDirectory();
    }

    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException {
        File file = new File(String.format("%s%s", baseDir, ufl.getPath()));
        // createNewFile returns false without error when the file already exists, so an existing
        // file is kept and still returned; a missing parent directory makes it throw IOException.
        file.createNewFile();
        return new LocalUFLFile(ufl, baseDir, userName);
    }

    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException {
        // The choice depends on what is on disk now: a missing path is not a directory, so it
        // opens as a LocalUFLFile.
        if (innerIsDirectory(ufl)) {
            return new LocalUFLDirectory(ufl, baseDir, userName);
        } else {
            return new LocalUFLFile(ufl, baseDir, userName);
        }
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        if (file.exists()) {
            return innerDelete(file);
        }

        // A path that does not exist counts as deleted.
        return true;
    }

    /**
     * Deletes depth first and ignores each child's result; the returned value is only the outcome
     * of deleting this file, which fails for a directory if any child remained.
     */
    protected boolean innerDelete(File file) {
        if (file.isDirectory()) {
            for (File childFile : file.listFiles()) {
                innerDelete(childFile);
            }
            return file.delete();
        } else {
            return file.delete();
        }
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException {
        List<UniformFile> uniformFiles = new LinkedList<UniformFile>();
        File[] files;
        if (pattern != null) {
            files = dir.listFiles(new PatternFileNameFilter(pattern));
        } else {
            files = dir.listFiles();
        }
        // File.listFiles returns null when the directory is missing, is not a directory, or cannot
        // be read.
        if (files == null) {
            throw new IOException("cannot list directory " + dir.getPath());
        }

        for (File file : files) {
            // FILE excludes directories and DIRECTORY excludes regular files, so ALL keeps both;
            // e.g. FILE over entries a/ and b.txt yields only b.txt.
            if (file.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper
                        .extractRelativePath(file.getAbsolutePath(), baseDir);
                UFL ufl = new UFL(
                        String.format("%s%s", url, relativePath));
                uniformFiles.add(new LocalUFLDirectory(ufl, baseDir, userName));
            } else {
                if (!file.isDirectory() && fileType != FileType.DIRECTORY) {
                    String relativePath = UFLHelper.extractRelativePath(
                            file.getAbsolutePath(), baseDir);
                    UFL ufl = new UFL(
                            String.format("%s%s", url, relativePath));
                    uniformFiles.add(new LocalUFLFile(ufl, baseDir, userName));
                }
            }
        }

        return uniformFiles;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Same selection as innerListFiles, but it returns only the UFLs without wrapping them in
        // file objects.
        List<UFL> ufls = new LinkedList<UFL>();
        File[] files;
        if (pattern != null) {
            files = dir.listFiles(new PatternFileNameFilter(pattern));
        } else {
            files = dir.listFiles();
        }
        if (files == null) {
            throw new IOException("cannot list directory " + dir.getPath());
        }

        for (File file : files) {
            if (file.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper
                        .extractRelativePath(file.getAbsolutePath(), baseDir);
                UFL ufl = new UFL(
                        String.format("%s%s", url, relativePath));
                ufls.add(ufl);
            } else {
                if (!file.isDirectory() && fileType != FileType.DIRECTORY) {
                    String relativePath = UFLHelper.extractRelativePath(
                            file.getAbsolutePath(), baseDir);
                    UFL ufl = new UFL(
                            String.format("%s%s", url, relativePath));
                    ufls.add(ufl);
                }
            }
        }

        return ufls;
    }

    @Override
    public String toRealPath(UFL ufl) {
        // Plain concatenation: baseDir /data and path /a/b.txt give /data/a/b.txt.
        return String.format("%s%s", baseDir, ufl.getPath());
    }
}
