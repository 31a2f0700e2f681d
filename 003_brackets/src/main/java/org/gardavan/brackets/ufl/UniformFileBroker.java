/*
 * Declares a closeable service bound to one root location that creates, opens, deletes, lists,
 * copies and moves entries by UFL. It also converts between plain paths and full locations.
 * initialize takes the authentication settings service, and close tears the broker down in
 * AbstractUniformFileBroker's implementation.
 */
package org.gardavan.brackets.ufl;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.gardavan.footstone.auth.AuthSettingsService;

public interface UniformFileBroker extends Closeable {

    String getType();

    String getUrl();

    URI getURI();

    void initialize(AuthSettingsService authSettingsService) throws IOException;

    boolean exist(UFL ufl) throws IOException;

    boolean isDirectory(UFL ufl) throws IOException;

    void mkDirs(UFL ufl) throws IOException;

    UniformFile createFile(UFL ufl) throws IOException;

    UniformFile openFile(UFL ufl) throws IOException;

    boolean deleteFile(UFL ufl) throws IOException;

    List<UFL> list(FileType fileType) throws IOException;

    List<UniformFile> listFiles(FileType fileType) throws IOException;

    List<UFL> list(FileType fileType, String pattern) throws IOException;

    List<UniformFile> listFiles(FileType fileType, String pattern) throws IOException;

    /**
     * 销毁文件系统
     */
    void destroy() throws IOException;

    /**
     * Accepts either a full location string or a path relative to the broker's root, and returns
     * the UFL for it.
     */
    UFL buildUfl(String path);

    String toRealPath(UFL ufl);

    /**
     * Source and destination are both given as UFLs belonging to this broker.
     */
    void rename(UFL src, UFL dst) throws IOException;

    void copy(UFL src, UFL dst) throws IOException;

    void move(UFL src, UFL dst) throws IOException;

}
