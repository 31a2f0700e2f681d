/*
 * Declares a handle on one file or directory, giving its location, metadata, listing, and
 * stream-based reading and writing. Listing applies to directories and streams to files, which
 * AbstractUniformFile enforces.
 */
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface UniformFile {

    UFL getUfl();

    boolean isDirectory();

    long getLastModifiedTime() throws IOException;

    long getSize() throws IOException;

    String getOwner() throws IOException;

    String getGroup() throws IOException;

    String getPermissions() throws IOException;

    /**
     * The pattern overloads narrow the result by name; the FileType argument picks files,
     * directories or both.
     */
    List<UFL> list(FileType fileType) throws IOException;

    List<UniformFile> listFiles(FileType fileType) throws IOException;

    List<UFL> list(FileType fileType, String pattern) throws IOException;

    List<UniformFile> listFiles(FileType fileType, String pattern) throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    OutputStream getOutputStream(boolean append) throws IOException;

    void write(InputStream is, boolean append) throws IOException;
}
