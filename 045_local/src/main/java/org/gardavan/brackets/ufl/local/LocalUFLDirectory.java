/*
 * Represents one local directory as a UniformFile, resolved from a base path plus the UFL path.
 * Its attribute getters read the java.io.File or its POSIX attributes on each call, so results
 * reflect the disk at call time and nothing is cached. Listing returns only direct children,
 * building each child's UFL from the broker url of this directory's UFL and the child's path
 * relative to the base path. Each child is wrapped as another LocalUFLDirectory or a LocalUFLFile
 * with the same base path and user.
 */
package org.gardavan.brackets.ufl.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.util.io.PatternFileNameFilter;

public class LocalUFLDirectory extends AbstractUniformFile {

    protected File dir;

    /**
     * Kept so children listed from here resolve against the same base directory.
     */
    protected String basePath;

    public LocalUFLDirectory(UFL ufl, String basePath, String currentUser) {
        super(ufl, true, currentUser);
        Validate.notNull(basePath, "basePath is null!");
        String path = String.format("%s%s", basePath,
                ufl.getPath());
        // Empty only when both basePath and the UFL path are empty; the file system root is used
        // then.
        if (StringUtils.isEmpty(path)) {
            path = "/";
        }
        this.dir = new File(path);
        this.basePath = basePath;
    }

    @Override
    public long getLastModifiedTime() {
        return dir.lastModified();
    }

    @Override
    public long getSize() throws IOException {
        // File.length is unspecified for directories, so this value depends on the platform.
        return dir.length();
    }

    @Override
    public String getOwner() throws IOException {
        Path path = Paths.get(dir.toURI());
        try {
            // readAttributes throws UnsupportedOperationException where the file system has no
            // POSIX view, for example on Windows, and that case yields null instead of an error.
            PosixFileAttributes attrs = Files.readAttributes(path,
                    PosixFileAttributes.class);
            return attrs.owner().getName();
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    @Override
    public String getGroup() throws IOException {
        Path path = Paths.get(dir.toURI());
        try {
            PosixFileAttributes attrs = Files.readAttributes(path,
                    PosixFileAttributes.class);
            return attrs.group().getName();
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    @Override
    public String getPermissions() throws IOException {
        Path path = Paths.get(dir.toURI());
        try {
            PosixFileAttributes attrs = Files.readAttributes(path,
                    PosixFileAttributes.class);
            String owner = attrs.owner().getName();
            // Only owner and other bits are consulted, never group bits. E.g. permissions
            // rwxr-x--- give rwx when currentUser owns the directory and --- for anyone else, even
            // a member of its group.
            if (owner.equals(currentUser)) {
                return toOwnerPermission(attrs.permissions());
            } else {
                return toOtherPermission(attrs.permissions());
            }
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Builds a three-character rwx string with - for each missing bit; owner read and write
     * without execute gives rw-.
     */
    protected String toOwnerPermission(Set<PosixFilePermission> permissionSet) {
        StringBuilder sbud = new StringBuilder();
        if (permissionSet.contains(PosixFilePermission.OWNER_READ)) {
            sbud.append('r');
        } else {
            sbud.append('-');
        }

        if (permissionSet.contains(PosixFilePermission.OWNER_WRITE)) {
            sbud.append('w');
        } else {
            sbud.append('-');
        }

        if (permissionSet.contains(PosixFilePermission.OWNER_EXECUTE)) {
            sbud.append('x');
        } else {
            sbud.append('-');
        }
        return sbud.toString();
    }

    /**
     * Same layout as toOwnerPermission, but from the bits that apply to all other users.
     */
    protected String toOtherPermission(Set<PosixFilePermission> permissionSet) {
        StringBuilder sbud = new StringBuilder();
        if (permissionSet.contains(PosixFilePermission.OTHERS_READ)) {
            sbud.append('r');
        } else {
            sbud.append('-');
        }

        if (permissionSet.contains(PosixFilePermission.OTHERS_WRITE)) {
            sbud.append('w');
        } else {
            sbud.append('-');
        }

        if (permissionSet.contains(PosixFilePermission.OTHERS_EXECUTE)) {
            sbud.append('x');
        } else {
            sbud.append('-');
        }
        return sbud.toString();
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException {
        List<UniformFile> uniformFiles = new LinkedList<UniformFile>();

        File[] files;
        if (pattern != null) {
            // A null pattern means no filtering; otherwise PatternFileNameFilter decides which
            // names are kept.
            files = dir.listFiles(new PatternFileNameFilter(pattern));
        } else {
            files = dir.listFiles();
        }
        if (files == null) {
            // listFiles returns null when the directory has disappeared or cannot be read.
            throw new IOException("Cannot list directory: " + dir.getPath());
        }

        for (File file : files) {
            if (file.isDirectory() && fileType != FileType.FILE) {
                // The path relative to basePath is appended to this UFL's broker url, so a child
                // at any depth gets a UFL rooted at the same broker.
                String relativePath = UFLHelper.extractRelativePath(file.getPath(), basePath);
                // File.getPath uses the platform separator, a backslash on Windows, so the joined
                // string goes through UFL.adjustBackslash before the UFL is built.
                UFL ufl = new UFL(UFL.adjustBackslash(
                        String.format("%s%s", this.ufl.getBrokerUrl(), relativePath)));
                uniformFiles.add(new LocalUFLDirectory(ufl, basePath, currentUser));
            } else {
                if (!file.isDirectory() && fileType != FileType.DIRECTORY) {
                    String relativePath = UFLHelper.extractRelativePath(file.getPath(), basePath);
                    UFL ufl = new UFL(UFL.adjustBackslash(String.format("%s%s",
                            this.ufl.getBrokerUrl(), relativePath)));
                    uniformFiles.add(new LocalUFLFile(ufl, basePath, currentUser));
                }
            }
        }
        return uniformFiles;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Same selection rules as innerListFiles, returning bare UFLs instead of file objects.
        List<UFL> ufls = new LinkedList<UFL>();

        File[] files;
        if (pattern != null) {
            files = dir.listFiles(new PatternFileNameFilter(pattern));
        } else {
            files = dir.listFiles();
        }
        if (files == null) {
            throw new IOException("Cannot list directory: " + dir.getPath());
        }

        for (File file : files) {
            // Directories pass unless only files were asked for, and regular files pass unless
            // only directories were asked for.
            if (file.isDirectory() && fileType != FileType.FILE) {
                String relativePath = UFLHelper.extractRelativePath(file.getPath(), basePath);
                UFL ufl = new UFL(UFL.adjustBackslash(
                        String.format("%s%s", this.ufl.getBrokerUrl(), relativePath)));
                ufls.add(ufl);
            } else {
                if (!file.isDirectory() && fileType != FileType.DIRECTORY) {
                    String relativePath = UFLHelper.extractRelativePath(file.getPath(), basePath);
                    UFL ufl = new UFL(UFL.adjustBackslash(String.format("%s%s",
                            this.ufl.getBrokerUrl(), relativePath)));
                    ufls.add(ufl);
                }
            }
        }
        return ufls;
    }

    @Override
    protected InputStream innerGetInputStream() {
        return null;
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append) {
        return null;
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
    }

}
