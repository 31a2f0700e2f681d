/*
 * Buffers everything written to it in memory and uploads it only on close, through
 * CosFileSystem.writeFile, passing the buffered length as the size. Nothing reaches storage unless
 * close is called.
 */
package org.gardavan.brackets.ufl.cos;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

public class CosOutputStream extends VByteArrayOutputStream
{
    protected String filePath;

    protected CosFileSystem fileSystem;

    public CosOutputStream(String filePath, CosFileSystem fileSystem)
            throws IOException
    {
        // Arguments are checked at construction, so a bad path fails here instead of at close.
        Validate.notEmpty(filePath, "filePath is empty!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.filePath = filePath;
        this.fileSystem = fileSystem;
    }

    @Override
    public void close() throws IOException
    {
        byte[] data = toByteArray();
        // The upload runs before super.close().
        fileSystem.writeFile(filePath, new ByteArrayInputStream(data),
                data.length);
        super.close();
    }

}
