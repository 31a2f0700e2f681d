/*
 * Represents one regular local file as a UniformFile and supplies its byte streams. The File is
 * fixed at construction from the base path and UFL path, and the metadata getters query the disk
 * on each call. Reading and writing go through a new FileInputStream or FileOutputStream, and
 * innerWrite copies an input stream into the file in chunks whose size is a class-wide setting.
 */
package org.gardavan.brackets.ufl.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class LocalUFLFile extends AbstractUniformFile {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and read afresh by each innerWrite, so setBufferSize changes the
     * chunk size for later writes of every file.
     */
    protected static int BUFFER_SIZE = 8192;

    protected File file;

    public LocalUFLFile(UFL ufl, String basePath, String currentUser) {
        super(ufl, false, currentUser);
        Validate.notNull(basePath, "basePath is null!");
        // Unlike LocalUFLDirectory, there is no fallback for an empty path here.
        this.file = new File(String.format("%s%s", basePath,
                ufl.getPath()));
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) {
        return null;
    }

    @Override
    public long getLastModifiedTime() {
        return file.lastModified();
    }

    @Override
    public long getSize() throws IOException {
        return file.length();
    }

    @Override
    public String getOwner() throws IOException {
        Path path = Paths.get(file.toURI());
        try {
            // Yields null instead of failing on file systems without a POSIX attribute view.
            PosixFileAttributes attrs = Files.readAttributes(path,
                    PosixFileAttributes.class);
            return attrs.owner().getName();
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    @Override
    public String getGroup() throws IOException {
        Path path = Paths.get(file.toURI());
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
        Path path = Paths.get(file.toURI());
        try {
            PosixFileAttributes attrs = Files.readAttributes(path,
                    PosixFileAttributes.class);
            String owner = attrs.owner().getName();
            // Owner bits apply only when the owner name equals the JVM user passed in; e.g.
            // rw-r--r-- reads as rw- for that user and r-- for everyone else.
            if (owner.equals(currentUser)) {
                return toOwnerPermission(attrs.permissions());
            } else {
                return toOtherPermission(attrs.permissions());
            }
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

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
    protected List<UFL> innerList(FileType fileType, String pattern) {
        return null;
    }

    @Override
    protected synchronized InputStream innerGetInputStream()
            throws IOException {
        // Each call opens a new stream that the caller must close; a missing file raises
        // FileNotFoundException.
        return new FileInputStream(file);
    }

    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
            throws IOException {
        // append false truncates an existing file; either mode creates the file if its parent
        // directory exists.
        return new FileOutputStream(file, append);
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        // Opened before the loop, so a missing parent directory fails before any input is read.
        FileOutputStream fos = new FileOutputStream(file, append);
        byte[] byteBuffer = new byte[BUFFER_SIZE];
        try {
            int len;
            // read returns -1 at the end of the stream, which ends the loop; each chunk written is
            // exactly the number of bytes read.
            while ((len = is.read(byteBuffer)) >= 1) {
                fos.write(byteBuffer, 0, len);
            }
        } finally {
            // Only the output stream is closed here; the input stream stays open and belongs to
            // the caller.
            fos.close();
        }

    }

    public static void setBufferSize(int bufferSize) {
        BUFFER_SIZE = bufferSize;
    }

}
