package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.util.List;

public interface FileSystem {
    void open() throws IOException;

    void close() throws IOException;

    boolean exists(String path) throws IOException;

    FileBean getFileAttribute(String path) throws IOException;

    boolean isDirectory(String path) throws IOException;

    void delete(String path, boolean recursive) throws IOException;

    void mkDirs(String path) throws IOException;

    List<FileBean> list(String path) throws IOException;

    List<FileBean> list(String path, String wildcard) throws IOException;

}
