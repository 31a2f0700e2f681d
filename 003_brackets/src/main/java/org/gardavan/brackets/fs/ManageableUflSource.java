/*
 * Contract for a data source whose files are addressed by UFL values. It covers checks, creation,
 * opening, deletion, listing, writing, building a UFL from a path, and rename, copy and move
 * between two UFLs.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

/**
 * 可管理的域统一文件系统数据源
 */
public interface ManageableUflSource {

    boolean exist(UFL ufl) throws IOException;

    boolean isDirectory(UFL ufl) throws IOException;

    void mkDirs(UFL ufl) throws IOException;

    UniformFile createFile(UFL ufl) throws IOException;

    UniformFile openFile(UFL ufl) throws IOException;

    boolean deleteFile(UFL ufl) throws IOException;

    /**
     * In FileSystemSource this opens the given UFL and returns its children filtered by fileType.
     */
    List<UniformFile> listFiles(UFL ufl, FileType fileType) throws IOException;

    /**
     * 向 ufl 写入 inputStream 的二进制数据
     * @param ufl 目标文件 UFL 地址
     * @param inputStream 写入数据流
     * @throws IOException
     */
    void writeFile(UFL ufl, InputStream inputStream) throws IOException;


    String getType();
    String getUrl();

    UFL buildUfl(String path);

    void rename(UFL original, UFL target) throws IOException;

    void copy(UFL original, UFL target) throws IOException;

    void move(UFL original, UFL target) throws IOException;

}
