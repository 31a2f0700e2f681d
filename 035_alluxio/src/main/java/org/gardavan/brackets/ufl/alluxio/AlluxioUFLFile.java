/*
 * Adapts one Alluxio file to the uniform-file abstraction. Metadata getters answer from the
 * FileInfo passed to the constructor. Stream and write operations reach the file system through a
 * path built from the base path and the UFL path. Alluxio checked exceptions are rethrown as
 * BracketRuntimeException, and append mode is rejected. A static buffer size, shared by all
 * instances, sets the chunk size for copying in innerWrite.
 */
package org.gardavan.brackets.ufl.alluxio;

import alluxio.AlluxioURI;
import alluxio.client.file.FileSystem;
import alluxio.exception.AlluxioException;
import alluxio.wire.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class AlluxioUFLFile extends AbstractUniformFile
{
    /**
     * Static and mutable, so setBufferSize changes it for every instance; each innerWrite call
     * reads it when it allocates its buffer.
     */
    protected static int BUFFER_SIZE = 64 * 1024;

    private static final long serialVersionUID = 1L;

    protected FileSystem fileSystem;
    /**
     * The getters read this snapshot without refreshing it, so size and times reported here can
     * lag behind writes made through this object.
     */
    protected FileInfo fileInfo;
    protected String realPath;

    public AlluxioUFLFile(UFL ufl, String basePath, FileInfo fileInfo,
            FileSystem fileSystem, String currentUser)
    {
        super(ufl, false, currentUser);
        Validate.notNull(fileSystem, "fileSystem is null!");
        Validate.notNull(basePath, "basePath is null!");
        Validate.notNull(fileInfo, "fileInfo is null!");
        this.fileSystem = fileSystem;
        this.fileInfo = fileInfo;
        // Plain concatenation with no separator added: base "/mnt" and UFL path "/a/b" give
        // "/mnt/a/b", while base "/mnt/" would give "/mnt//a/b".
        this.realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    @Override
    public long getLastModifiedTime() throws IOException
    {
        return fileInfo.getLastModificationTimeMs();
    }

    @Override
    public long getSize() throws IOException
    {
        return fileInfo.getLength();
    }

    @Override
    public String getOwner() throws IOException
    {
        return fileInfo.getOwner();
    }

    @Override
    public String getGroup() throws IOException
    {
        return fileInfo.getGroup();
    }

    @Override
    public String getPermissions() throws IOException
    {
        // Only the owning-user or other-user actions of the ACL are used, so a non-owner who
        // belongs to the file's group still gets the other-user actions.
        if (fileInfo.getOwner().equals(this.currentUser)) {
            return fileInfo.getAcl().getOwningUserActions().toCliString();
        }
        else {
            return fileInfo.getAcl().getOtherActions().toCliString();
        }
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern)
    {
        return null;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
    {
        return null;
    }

    @Override
    protected synchronized InputStream innerGetInputStream() throws IOException
    {
        try {
            return this.fileSystem.openFile(new AlluxioURI(this.realPath));
        }
        catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
            throws IOException
    {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        try {
            return this.fileSystem.createFile(new AlluxioURI(this.realPath));
        }
        catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException
    {
        if (append) {
            throw new UnsupportedOperationException("Unsupport append mode!");
        }
        OutputStream os;
        try {
            // The existing file is removed before createFile so the new content replaces it rather
            // than adding to it.
            this.fileSystem.delete(new AlluxioURI(this.realPath));
            os = this.fileSystem.createFile(new AlluxioURI(this.realPath));
        }
        catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }

        byte[] byteBuffer = new byte[AlluxioUFLFile.BUFFER_SIZE];
        try {

            int len;

            // read returns -1 at end of stream, which ends the loop; each chunk of len bytes is
            // written in the order read.
            while ((len = is.read(byteBuffer)) >= 1) {
                os.write(byteBuffer, 0, len);
            }
        }
        finally {
            // Closed here because this method opened it, even when a read or write throws; the
            // caller's input stream is left open.
            os.close();
        }
    }

    public static void setBufferSize(int bufferSize)
    {
        AlluxioUFLFile.BUFFER_SIZE = bufferSize;
    }
}
