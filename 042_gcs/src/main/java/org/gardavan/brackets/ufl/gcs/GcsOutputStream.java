/*
 * Collects written bytes in memory and uploads them as one object to filePath through
 * GcsFileSystem.writeFile when the stream closes.
 */
package org.gardavan.brackets.ufl.gcs;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

public class GcsOutputStream extends VByteArrayOutputStream {

    protected String filePath;

    protected GcsFileSystem fileSystem;

    public GcsOutputStream(String filePath, GcsFileSystem fileSystem) throws IOException {
        Validate.notEmpty(filePath, "filePath is empty!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.filePath = filePath;
        this.fileSystem = fileSystem;
    }

    @Override
    public void close() throws IOException {
        // The upload runs before the buffer itself is closed, so if the upload fails the exception
        // leaves the buffer open.
        byte[] data = toByteArray();
        fileSystem.writeFile(filePath, new ByteArrayInputStream(data));
        super.close();
    }
}
