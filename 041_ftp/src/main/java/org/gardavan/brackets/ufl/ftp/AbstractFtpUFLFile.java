/*
 * Wraps one FTP listing entry (FTPFile), the FTPClient connection and the entry's parent directory
 * path as a uniform file. Size, owner, group, time and permissions are read from that listing
 * entry, so they show the server state when the entry was listed. For subclasses it offers a
 * working-directory switch and two stream wrappers. Closing a wrapper also completes the pending
 * FTP command on the client, which must happen before the client takes another command.
 */
package org.gardavan.brackets.ufl.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.Validate;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.UFL;

public abstract class AbstractFtpUFLFile extends AbstractUniformFile
{
    protected String dirPath;

    protected FTPFile ftpFile;

    protected FTPClient ftpClient;

    public AbstractFtpUFLFile(UFL ufl, boolean directory, String dirPath,
            FTPFile ftpFile, FTPClient ftpClient, String currentUser)
    {
        super(ufl, directory, currentUser);
        // Only null is rejected here; an empty dirPath passes.
        Validate.notNull(dirPath, "dirPath is empty!");
        Validate.notNull(ftpFile, "ftpFile is null!");
        Validate.notNull(ftpClient, "ftpClient is null!");
        // Strips one trailing slash, so "/data/in/" is stored as "/data/in" and the root "/" is
        // stored as "". Only one slash is removed: "a//" becomes "a/".
        if (dirPath.length() > 0 && dirPath.charAt(dirPath.length() - 1) == '/')
        {
            dirPath = dirPath.substring(0, dirPath.length() - 1);
        }
        this.dirPath = dirPath;
        this.ftpFile = ftpFile;
        this.ftpClient = ftpClient;
    }

    @Override
    public long getLastModifiedTime()
    {
        return ftpFile.getTimestamp().getTimeInMillis();
    }

    @Override
    public long getSize()
    {
        return ftpFile.getSize();
    }

    @Override
    public String getOwner()
    {
        return ftpFile.getUser();
    }

    @Override
    public String getGroup()
    {
        return ftpFile.getGroup();
    }

    @Override
    public String getPermissions()
    {
        String listing = ftpFile.getRawListing();
        // The permission string is the first space-separated token of the raw listing line, e.g.
        // "-rw-r--r-- 1 u g 12 ..." yields "-rw-r--r--".
        String permission = listing.split(" ")[0];
        return permission;
    }

    protected void changeWorkingDirectory(String dir) throws IOException
    {
        // Maps an empty path (the root as stored by the constructor) back to "/"; a null dir means
        // "stay where you are".
        if (dir != null && dir.isEmpty())
            dir = "/";
        // Queries the server for the current directory on every call, so a change command is only
        // sent when the target differs.
        String workDir = ftpClient.printWorkingDirectory();
        // an empty dir while at the root ("/") needs no change
        if (dir == null || (dir.equals(workDir)
                || (dir.length() == 0 && workDir.length() == 1)))
        {
            return;
        }
        // On refusal the server's reply code and text are carried in the exception, and the
        // working directory stays unchanged.
        if (!ftpClient.changeWorkingDirectory(dir))
        {
            throw new IOException(
                    String.format("Change working directory failed! "
                            + "Error code: %d,%s", ftpClient.getReplyCode(),
                            ftpClient.getReplyString()));
        }
    }

    /**
     * Forwards single-byte reads to the data stream. close() calls completePendingCommand in a
     * finally block even if closing the data stream throws, and it ignores that call's result.
     */
    protected static class FtpInputStream extends InputStream
    {
        protected FTPClient ftpClient;

        protected InputStream originalStream;

        public FtpInputStream(FTPClient ftpClient, InputStream inputStream)
        {
            this.ftpClient = ftpClient;
            originalStream = inputStream;
        }

        @Override
        public int read() throws IOException
        {
            return originalStream.read();
        }

        @Override
        public void close() throws IOException
        {
            try
            {
                originalStream.close();
                super.close();
            }
            finally
            {
                ftpClient.completePendingCommand();
            }
        }
    }

    /**
     * Counterpart for uploads. Unlike the input wrapper, a false result from
     * completePendingCommand is turned into an IOException, which replaces any exception thrown
     * while closing the data stream.
     */
    protected static class FtpOutputStream extends OutputStream
    {
        protected FTPClient ftpClient;

        protected OutputStream originalStream;

        public FtpOutputStream(FTPClient ftpClient, OutputStream outputStream)
        {
            this.ftpClient = ftpClient;
            originalStream = outputStream;
        }

        @Override
        public void write(int b) throws IOException
        {
            originalStream.write(b);
        }

        @Override
        public void close() throws IOException
        {
            try
            {
                originalStream.close();
                super.close();
            }
            finally
            {
                if (!ftpClient.completePendingCommand())
                {
                    throw new IOException(
                            String.format("Upload failed! "
                                    + "Error code: %d,%s", ftpClient.getReplyCode(),
                                    ftpClient.getReplyString()));
                }
            }
        }
    }
}
