/*
 * Maps uniform file operations onto one FTP connection to a Nodz file system node. getNodzClient
 * creates that connection lazily and reuses it until a PWD probe fails. The node is the authority
 * of the broker URL, and the gateway URL comes from the connectionSettings parameter group. Every
 * operation and every file object handed out shares one FTPClient and its working directory, so
 * methods first move the client to a known directory and then use names relative to it.
 */
package org.gardavan.brackets.ufl.nodzfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.sengee.fs.NodzFileSystemClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodzFsUFLBroker extends AbstractUniformFileBroker
{
	protected final static Logger logger = LoggerFactory
			.getLogger(NodzFsUFLBroker.class);

	public final static String FS_TYPE = "nodzfs";

	public final static String PARAM_CONNECTION_SETTINGS = "connectionSettings";

	public final static String PARAM_SENGEE_URL = "sengeeUrl";

	public final static String PARAM_NODES = "nodes";

	public final static String PARAM_NODE_NAME = "name";

	public final static String USER_BRACKETS = "brackets";

	protected URI uri;

	protected String sengeeUrl;

	protected String node;

	/**
	 * The one cached connection; it is null before first use and after destroy.
	 */
	protected FTPClient ftpClient;

	public NodzFsUFLBroker(String url, String baseDir,
			List<Parameterization> propParams)
	{
		super(url, baseDir, propParams);
		try
		{
			uri = new URI(url);
			node = uri.getAuthority();
		} catch (URISyntaxException e)
		{
		}
		readParameters();
	}

	public URI getURI()
	{
		return uri;
	}

	/**
	 * Connects nothing; the first operation opens the connection through getNodzClient.
	 */
	@Override
	public void initialize(AuthSettingsService authSettingsService)
			throws IOException
	{
	}

	protected void readParameters()
	{
		// Only the group named connectionSettings is read, cast to GroupParameter. Inside it only
		// sengeeUrl is taken, and the last one wins if it repeats.
		for (Parameterization parameterization : this.propParams)
		{
			if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS))
			{
				readParameters((GroupParameter) parameterization);
			}
		}
	}

	protected void readParameters(GroupParameter groupParameter)
	{
		for (Parameterization parameterization : groupParameter.getParameters())
		{
			if (parameterization.getName().equals(PARAM_SENGEE_URL))
			{
				sengeeUrl = ((Parameter) parameterization).getValue();
			}
		}
	}

	@Override
	public void destroy() throws IOException
	{
		try
		{
			ftpClient.disconnect();
			ftpClient = null;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected FTPClient getNodzClient()
	{
		// Reconnects when there is no client yet or the old one no longer answers. The stale
		// client is disconnected first, and errors from that are ignored.
		if (ftpClient == null || !isAvailable(ftpClient))
		{
			if (ftpClient != null)
			{
				try
				{
					ftpClient.disconnect();
				} catch (IOException e)
				{
				}
			}
			NodzFileSystemClient nodzFsClient = new NodzFileSystemClient(
					sengeeUrl, node, USER_BRACKETS);
			ftpClient = nodzFsClient.getFtpClient();
			try
			{
				// Binary type keeps file bytes unchanged in transfer. A failure to set it is only
				// logged, and the client is still returned.
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			} catch (IOException e)
			{
				logger.info("Set binary file type error!", e);
			}
			// In passive mode the client opens the data connections to the server; UTF-8 control
			// encoding covers non-ASCII file names.
			ftpClient.enterLocalPassiveMode();
			ftpClient.setControlEncoding("UTF-8");
		}
		return ftpClient;
	}

	protected boolean isAvailable(FTPClient ftpClient)
	{
		try
		{
			// PWD is the liveness check. Only an IOException, such as from a dropped connection,
			// marks the client unavailable; a refused reply does not.
			ftpClient.printWorkingDirectory();
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	protected boolean innerExist(UFL ufl) throws IOException
	{
		// The empty path is the root, which is reported as existing without asking the server.
		if (ufl.getPath().isEmpty())
		{
			return true;
		}
		FTPFile ftpFile = getFile(ufl);
		if (ftpFile == null)
		{
			return false;
		}
		return true;
	}

	protected boolean innerIsDirectory(UFL ufl) throws IOException
	{
		FTPFile ftpFile = getFile(ufl);
		if (ftpFile == null)
		{
			throw new FileNotFoundException(ufl.toString());
		}
		return ftpFile.isDirectory();
	}

	protected FTPFile getFile(UFL ufl) throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		// A UFL without a parent path stands for the root, so a directory entry with an empty name
		// is built instead of listing.
		if (ufl.getParentPath() != null)
		{
			// Moves to the parent and searches its listing for an exact name match. This leaves
			// the working directory at the parent, which deleteFile relies on.
			changeWorkingDirectory(ftpClient, ufl.getParentPath());
			FTPFile[] ftpFiles = ftpClient.listFiles();
			for (int i = 0; i < ftpFiles.length; i++)
			{
				if (ftpFiles[i].getName().equals(ufl.getName()))
				{
					return ftpFiles[i];
				}
			}
			return null;
		} else
		{
			FTPFile ftpFile = new FTPFile();
			ftpFile.setType(FTPFile.DIRECTORY_TYPE);
			ftpFile.setName("");
			return ftpFile;
		}
	}

	protected void changeWorkingDirectory(FTPClient ftpClient, String dir)
			throws IOException
	{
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

	protected void innerMkDirs(UFL ufl) throws IOException
	{
		if (ufl.getParentPath() == null)
		{
			throw new IOException("Unsupport create directory in node list!");
		}
		FTPClient ftpClient = getNodzClient();
		// Builds absolute prefixes one level at a time. "/a/b" splits into "", "a", "b", and empty
		// pieces are skipped. "/a" and then "/a/b" are each entered if present or made if not, so
		// existing levels are left alone.
		String[] dirs = ufl.getPath().split("/");
		ftpClient.changeWorkingDirectory("/");
		String dir = "";
		for (int i = 0; i < dirs.length; i++)
		{
			if (!dirs[i].isEmpty())
			{
				dir = String.format("%s/%s", dir, dirs[i]);
				if (!ftpClient.changeWorkingDirectory(dir))
				{
					if (!ftpClient.makeDirectory(dir))
					{
						throw new IOException(
								String.format(
										"Create directory failed! Error code: %d,%s",
										ftpClient.getReplyCode(),
										ftpClient.getReplyString()));
					}
				}
			}
		}
	}

	protected UniformFile innerCreate(UFL ufl) throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		changeWorkingDirectory(ftpClient, ufl.getParentPath());
		FTPFile ftpFile = new FTPFile();
		String name = ufl.getName();
		ftpFile.setName(name);
		// Stores the new file with a single space as content so that it exists on the server. The
		// returned object's FTPFile carries only the name set here.
		if (!ftpClient.storeFile(name,
				IOUtils.toInputStream(" ", "utf-8")))
		{
			throw new AccessDeniedException(name);
		}
		return new NodzFsUFLFile(ufl, ufl.getParentPath(), ftpFile,
				ftpClient, USER_BRACKETS);
	}

	protected UniformFile innerOpen(UFL ufl) throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		if (ufl.getPath().isEmpty())
		{
			FTPFile ftpFile = new FTPFile();
			ftpFile.setType(FTPFile.DIRECTORY_TYPE);
			ftpFile.setName("");
			return new NodzFsUFLDirectory(ufl, "/", ftpFile,
					ftpClient, USER_BRACKETS);
		} else
		{
			changeWorkingDirectory(ftpClient, ufl.getParentPath());
			FTPFile[] ftpFiles = ftpClient.listFiles();
			for (int i = 0; i < ftpFiles.length; i++)
			{
				if (ftpFiles[i].getName().equals(ufl.getName()))
				{
					// A directory is given its own path as dirPath, and a plain file is given its
					// parent path.
					if (ftpFiles[i].isDirectory())
					{
						return new NodzFsUFLDirectory(ufl, ufl
								.getPath(), ftpFiles[i], ftpClient, USER_BRACKETS);
					} else
					{
						return new NodzFsUFLFile(ufl, ufl
								.getParentPath(), ftpFiles[i], ftpClient,
								USER_BRACKETS);
					}
				}
			}
			throw new FileNotFoundException(String.format(
					"The file '%s' doesn't existed!", ufl));
		}
	}

	protected boolean innerDelete(UFL ufl) throws IOException
	{
		// getFile leaves the client in the parent directory, so the relative name used by
		// deleteFile refers to this entry.
		FTPFile ftpFile = getFile(ufl);
		if (ftpFile == null)
		{
			return false;
		}
		FTPClient ftpClient = getNodzClient();
		return deleteFile(ftpClient, ftpFile);
	}

	protected boolean deleteFile(FTPClient ftpClient, FTPFile ftpFile)
			throws IOException
	{
		// Deletes relative to the current working directory. A file is deleted by name. A
		// directory is entered, each listed child is deleted recursively, the client returns to
		// the parent, and the emptied directory is removed.
		if (!ftpFile.isDirectory())
		{
			if (!ftpClient.deleteFile(ftpFile.getName()))
			{
				throw new IOException(String.format(
						"Delete file failed! Error code: %d,%s",
						ftpClient.getReplyCode(), ftpClient.getReplyString()));
			}
		} else
		{
			ftpClient.changeWorkingDirectory(ftpFile.getName());
			FTPFile[] ftpFiles = ftpClient.listFiles();
			for (int i = 0; i < ftpFiles.length; i++)
			{
				deleteFile(ftpClient, ftpFiles[i]);
			}
			ftpClient.changeToParentDirectory();
			if (!ftpClient.removeDirectory(ftpFile.getName()))
			{
				throw new IOException(String.format(
						"Delete directory failed! Error code: %d,%s",
						ftpClient.getReplyCode(), ftpClient.getReplyString()));
			}
		}
		return true;
	}

	protected List<UFL> innerList(FileType fileType, String pattern)
			throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		changeWorkingDirectory(ftpClient, "/");
		List<UFL> fileList = new LinkedList<UFL>();
		// Lists from the root through a root directory object built here, whose UFL is the broker
		// URL plus a slash. A null pattern selects the unfiltered list.
		FTPFile ftpFile = new FTPFile();
		ftpFile.setName("/");
		NodzFsUFLDirectory uflDirectory = new NodzFsUFLDirectory(
				new UFL(String.format("%s/", url)), "/", ftpFile,
				ftpClient, USER_BRACKETS);
		if (pattern == null)
		{
			fileList.addAll(uflDirectory.list(fileType));
		} else
		{
			fileList.addAll(uflDirectory.list(fileType, pattern));
		}
		return fileList;
	}

	protected List<UniformFile> innerListFiles(FileType fileType,
			String pattern) throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		changeWorkingDirectory(ftpClient, "/");
		List<UniformFile> fileList = new LinkedList<UniformFile>();
		FTPFile ftpFile = new FTPFile();
		ftpFile.setName("/");
		NodzFsUFLDirectory uflDirectory = new NodzFsUFLDirectory(
				new UFL(String.format("%s/", url)), "/", ftpFile,
				ftpClient, USER_BRACKETS);
		if (pattern == null)
		{
			fileList.addAll(uflDirectory.listFiles(fileType));
		} else
		{
			fileList.addAll(uflDirectory.listFiles(fileType, pattern));
		}
		return fileList;
	}

	@Override
	public void rename(UFL original, UFL target) throws IOException
	{
		FTPClient ftpClient = getNodzClient();
		// After moving to the root, both UFL paths are passed whole to the server's rename.
		changeWorkingDirectory(ftpClient, "/");
		if (!ftpClient.rename(original.getPath(), target.getPath()))
		{
			throw new IOException(String.format(
					"Rename failed! Error code: %d,%s",
					ftpClient.getReplyCode(), ftpClient.getReplyString()));
		}
	}

	@Override
	public void copy(UFL original, UFL target) throws IOException
	{
		// The source stream is obtained before the target exists. The target is first created with
		// placeholder content so that openFile can find it, and write then receives the source
		// stream.
		UniformFile originalFile = innerOpen(original);
		InputStream inputStream = originalFile.getInputStream();
		innerCreate(target);
		UniformFile targetFile = openFile(target);
		targetFile.write(inputStream, false);
	}

	@Override
	public void move(UFL original, UFL target) throws IOException
	{
		UniformFile originalFile = innerOpen(original);
		InputStream inputStream = originalFile.getInputStream();
		innerCreate(target);
		UniformFile targetFile = openFile(target);
		targetFile.write(inputStream, false);
		// The original is deleted only after write returns, so a failed write leaves it in place.
		deleteFile(original);
	}
}
