/*
 * An in-memory byte buffer tied to a file path and a FastDFSFileSystem; the constructor only
 * validates and stores those two, leaving the append flag unused, and close() delegates to the
 * buffer.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

public class FastDFSOutputStream extends VByteArrayOutputStream {

    protected String filePath;

    protected FastDFSFileSystem fileSystem;

    public FastDFSOutputStream(String filePath, FastDFSFileSystem fileSystem,
                               boolean append) throws IOException {
        Validate.notEmpty(filePath, "filePath is empty!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.filePath = filePath;
        this.fileSystem = fileSystem;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
