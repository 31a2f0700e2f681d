/*
 * Declares a path-based file-system contract. Every implementation must support opening and
 * closing, existence and attribute queries, directory creation, deletion and listing. Each of the
 * remaining members is a default that throws UnsupportedOperationException naming the operation.
 * As a result, calling an operation that a given file system does not provide fails at run time
 * instead of at compile time.
 */
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public interface FileSystem {
    void open() throws IOException;

    void close() throws IOException;

    boolean exists(String path) throws IOException;

    /**
     * Returns the entry as a FileBean, which carries the path, directory flag, size and
     * modification time in one result.
     */
    FileBean getFileAttribute(String path) throws IOException;

    boolean isDirectory(String path) throws IOException;

    /**
     * The recursive flag lets the caller say whether a non-empty directory may be removed together
     * with its contents.
     */
    void delete(String path, boolean recursive) throws IOException;

    void mkDirs(String path) throws IOException;

    List<FileBean> list(String path) throws IOException;

    /**
     * Same as list(path), but narrowed by a wildcard string whose syntax the implementation
     * defines.
     */
    List<FileBean> list(String path, String wildcard) throws IOException;

    // optional operations: each file system overrides those it has

    default URI getURI() { throw new UnsupportedOperationException("getURI"); }

    default String getCurrentUser() { throw new UnsupportedOperationException("getCurrentUser"); }

    default String getPermissions(String path) throws IOException { throw new UnsupportedOperationException("getPermissions"); }

    default InputStream getInputStream(String path) throws IOException { throw new UnsupportedOperationException("getInputStream"); }

    default InputStream openDownloadStream(String path) throws IOException { throw new UnsupportedOperationException("openDownloadStream"); }

    default OutputStream openUploadStream(String path) throws IOException { throw new UnsupportedOperationException("openUploadStream"); }

    default OutputStream openUploadStream(String path, boolean append) throws IOException { throw new UnsupportedOperationException("openUploadStream"); }

    default void uploadStream(String path, InputStream inputStream) throws IOException { throw new UnsupportedOperationException("uploadStream"); }

    /**
     * Unlike uploadStream, the caller also passes the stream's length in bytes.
     */
    default void writeFile(String path, InputStream inputStream, long streamSize) throws IOException { throw new UnsupportedOperationException("writeFile"); }

    default void rename(String originalPath, String targetPath) throws IOException { throw new UnsupportedOperationException("rename"); }

    default void copy(String originalPath, String targetPath) throws IOException { throw new UnsupportedOperationException("copy"); }

    default void move(String originalPath, String targetPath) throws IOException { throw new UnsupportedOperationException("move"); }

}
