/*
 * Gives files and directories of the Nodz file system their shared state and metadata, read from
 * one FTP listing entry (FTPFile). Each instance also keeps the directory that holds or is the
 * entry, and the broker's single FTPClient, whose working directory every user of that client
 * shares. changeWorkingDirectory moves the client only when it is somewhere else. The nested
 * stream wrappers close the transfer stream and then finish the pending FTP command, which the
 * client needs before it can run its next command.
 */
package org.gardavan.brackets.ufl.nodzfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.Validate;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.UFL;

public abstract class AbstractNodzFsUFLFile extends AbstractUniformFile
{
	protected String dirPath;

	protected FTPFile ftpFile;

	protected FTPClient ftpClient;

	public AbstractNodzFsUFLFile(UFL ufl, boolean directory, String dirPath,
			FTPFile ftpFile, FTPClient ftpClient,
			String currentUser)
	{
		super(ufl, directory, currentUser);
		Validate.notNull(dirPath, "dirPath is empty!");
		Validate.notNull(ftpFile, "ftpFile is null!");
		Validate.notNull(ftpClient, "ftpClient is null!");
		// Drops one trailing slash, so "/a/b/" is stored as "/a/b" and the root "/" as the empty
		// string.
		if (dirPath.length() > 0 && dirPath.charAt(dirPath.length() - 1) == '/')
		{
			dirPath = dirPath.substring(0, dirPath.length() - 1);
		}
		this.dirPath = dirPath;
		this.ftpFile = ftpFile;
		this.ftpClient = ftpClient;
	}

	public long getLastModifiedTime()
	{
		return ftpFile.getTimestamp().getTimeInMillis();
	}

	public long getSize()
	{
		return ftpFile.getSize();
	}

	public String getOwner()
	{
		return ftpFile.getUser();
	}

	public String getGroup()
	{
		return ftpFile.getGroup();
	}

	public String getPermissions()
	{
		String listing = ftpFile.getRawListing();
		// Takes the first space-separated token of the raw listing line: "drwxr-xr-x 2 u g ..."
		// yields "drwxr-xr-x". This expects a Unix-style listing.
		String[] arr = listing.split(" ");
		String permission = arr[0];
		return permission;
	}

	protected void changeWorkingDirectory(String dir) throws IOException
	{
		// A null or empty path, or any path of one character, maps to the root; otherwise one
		// trailing slash is dropped.
		if (dir == null || dir.isEmpty() || dir.length() == 1)
		{
			dir = "/";
		} else
		{
			if (dir.charAt(dir.length() - 1) == '/')
			{
				dir = dir.substring(0, dir.length() - 1);
			}
		}
		String workDir = ftpClient.printWorkingDirectory();
		// Skips the CWD round trip when the client is already in the target directory.
		if (workDir != null && workDir.equals(dir))
		{
			return;
		}
		if (!ftpClient.changeWorkingDirectory(dir))
		{
			throw new IOException(String.format(
					"Change working directory failed! Error code: %d,%s",
					ftpClient.getReplyCode(), ftpClient.getReplyString()));
		}
	}

	protected static class FtpInputStream extends InputStream
	{
		protected FTPClient ftpClient;

		protected InputStream originalStream;

		public FtpInputStream(FTPClient ftpClient, InputStream inputStream)
		{
			this.ftpClient = ftpClient;
			this.originalStream = inputStream;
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
			} finally
			{
				ftpClient.completePendingCommand();
			}

		}
	}

	protected static class FtpOutputStream extends OutputStream
	{
		protected FTPClient ftpClient;

		protected OutputStream originalStream;

		public FtpOutputStream(FTPClient ftpClient, OutputStream outputStream)
		{
			this.ftpClient = ftpClient;
			this.originalStream = outputStream;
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
			} finally
			{
				// Reads the server's final transfer reply, so a failed upload is reported here
				// even when every byte was written. An exception thrown here replaces any
				// exception from closing the stream.
				if (!ftpClient.completePendingCommand())
				{
					throw new IOException(String.format(
							"Upload failed! Error code: %d,%s",
							ftpClient.getReplyCode(), ftpClient.getReplyString()));
				}
			}

		}
	}
}
