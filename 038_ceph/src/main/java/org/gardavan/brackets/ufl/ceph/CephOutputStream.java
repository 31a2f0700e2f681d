/*
 * Buffers all written bytes in memory and, on close, uploads the whole buffer as one object
 * through CephFileSystem.writeFile with the buffer length as the stored size. Nothing reaches the
 * store before close.
 */
package org.gardavan.brackets.ufl.ceph;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

/**
 * 说明：CephOutputStream<br>
 */
public class CephOutputStream extends VByteArrayOutputStream
{
    protected String filePath;

    protected CephFileSystem fileSystem;

    public CephOutputStream(String filePath, CephFileSystem fileSystem)
            throws IOException
    {
        Validate.notEmpty(filePath, "filePath is empty!");
        Validate.notNull(fileSystem, "fileSystem is null!");
        this.filePath = filePath;
        this.fileSystem = fileSystem;
    }

    @Override
    public void close() throws IOException
    {
        // The upload runs before super.close, so if writeFile throws, super.close is not reached.
        byte[] data = toByteArray();
        fileSystem.writeFile(filePath, new ByteArrayInputStream(data), data.length);
        super.close();
    }
}
