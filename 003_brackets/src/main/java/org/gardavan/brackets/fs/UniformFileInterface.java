/*
 * File operations addressed by plain path strings: existence and directory checks, directory
 * creation, file creation, opening and deletion, each able to throw IOException.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;

import org.gardavan.brackets.ufl.UniformFile;

public interface UniformFileInterface {

    boolean exist(String path) throws IOException;

    boolean isDirectory(String path) throws IOException;

    void mkDirs(String path) throws IOException;

    UniformFile createFile(String path) throws IOException;

    UniformFile openFile(String path) throws IOException;

    void deleteFile(String path)throws IOException;
}
