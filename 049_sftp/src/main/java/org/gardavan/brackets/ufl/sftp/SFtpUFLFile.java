/*
 * Represents one remote regular file, addressed by its parent directory and its name. Every
 * transfer first cds the shared channel to dirPath, then reads with get or writes with put in
 * APPEND or OVERWRITE mode. The listing methods return null.
 */
package org.gardavan.brackets.ufl.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class SFtpUFLFile extends AbstractSFtpUFLFile
{
    private static final long serialVersionUID = 1L;
    protected String fileName = null;

    public SFtpUFLFile(UFL ufl, String dirPath, LsEntry fileEntry,
            ChannelSftp sftpChannel, String currentUser,List<String> groups)
    {
        super(ufl, false, dirPath, fileEntry, sftpChannel, currentUser,groups);
        this.fileName = fileEntry.getFilename();
    }

    /**
     * Used for a file that was just created. It has no listing entry or groups, checks that
     * dirPath is non-empty and the channel non-null, and sets those fields itself.
     */
    public SFtpUFLFile(UFL ufl, String dirPath, String fileName,
            ChannelSftp sftpChannel, String currentUser)
    {
        super(ufl, false, currentUser);
        Validate.notEmpty(dirPath, "dirPath is empty!");
        Validate.notNull(sftpChannel, "sftpChannel is null!");
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.sftpChannel = sftpChannel;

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

    /**
     * Downloads the whole file into an in-memory buffer and returns a stream over that buffer, so
     * the file's size is limited by the heap; the method is synchronized only on this instance.
     */
    @Override
    protected synchronized InputStream innerGetInputStream() throws IOException
    {
        changeWorkingDirectory(dirPath);
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            sftpChannel.get(fileName, os);
            return new ByteArrayInputStream(os.toByteArray());
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Returns JSch's upload stream directly; data reaches the server as it is written, and the
     * caller must close the stream to finish the upload.
     */
    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
            throws IOException
    {
        changeWorkingDirectory(dirPath);
        try
        {
            return sftpChannel.put(fileName,
                    append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    protected void innerWrite(InputStream is, boolean append) throws IOException
    {
        changeWorkingDirectory(dirPath);
        // APPEND adds to the end of the file; when append is false, OVERWRITE replaces the file's
        // existing content.
        int mode = ChannelSftp.APPEND;
        if (!append)
        {
            mode = ChannelSftp.OVERWRITE;
        }
        try
        {
            sftpChannel.put(is, fileName, mode);
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
