/*
 * Buffers every write in memory and stores the buffer in GridFS only on close, through the file
 * system's uploadStream, which replaces any entries under the path. In append mode the constructor
 * first copies the current content into the buffer, so a missing file or a directory then fails
 * with FileNotFoundException.
 */
package org.gardavan.brackets.ufl.gridfs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

public class GridFsOutputStream extends VByteArrayOutputStream {
    protected String filePath;
    protected GridFsFileSystem fileSystem;

    public GridFsOutputStream(String filePath, GridFsFileSystem fileSystem, boolean append) throws IOException {
        Validate.notEmpty(filePath, "filePath is empty!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.filePath = filePath;
        this.fileSystem = fileSystem;
        if (append) {
            readFile();
        }
    }

    /**
     * Copies in 8192-byte blocks until end of stream, and the source is closed even when reading
     * fails.
     */
    protected void readFile() throws IOException {
        InputStream inputStream = fileSystem.openDownloadStream(filePath);
        byte[] buf = new byte[8192];
        try {
            for (; ; ) {
                int len = inputStream.read(buf);
                if (len < 0) {
                    return;
                }
                write(buf, 0, len);
            }
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void close() throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(toByteArray());
        fileSystem.uploadStream(filePath, bais);
        super.close();
    }
}
