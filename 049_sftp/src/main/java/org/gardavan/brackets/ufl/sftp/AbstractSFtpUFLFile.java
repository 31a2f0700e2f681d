/*
 * Wraps one remote SFTP listing entry as a uniform file. The entry's attributes supply the
 * modification time, size and permission bits, while the owner and group are parsed from the
 * entry's long listing line. The state these methods share is the SFTP channel, the parent path
 * with one trailing slash removed, and the current user with their groups. getPermissions uses the
 * user and groups to pick the owner, group or other triplet, and subclasses call
 * changeWorkingDirectory to move the shared channel. The three-argument constructor leaves all
 * these fields null, so the attribute methods need the full constructor.
 */
package org.gardavan.brackets.ufl.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.UFL;

public abstract class AbstractSFtpUFLFile extends AbstractUniformFile
{

    protected String dirPath;

    protected ChannelSftp.LsEntry fileEntry;

    protected ChannelSftp sftpChannel;

    protected String userName;

    protected List<String> groups;

    public AbstractSFtpUFLFile(UFL ufl, boolean directory, String dirPath,
	    ChannelSftp.LsEntry fileEntry, ChannelSftp sftpChannel,
	    String currentUser, List<String> groups)
    {
	super(ufl, directory, currentUser);
	Validate.notNull(dirPath, "dirPath is empty!");
	Validate.notNull(fileEntry, "fileEntry is null!");
	Validate.notNull(sftpChannel, "sftpChannel is null!");
	// Strips one trailing slash, so "/data/" becomes "/data" and the root "/" becomes "".
	// changeWorkingDirectory treats "" as matching a one-character working directory.
	if (dirPath.length() > 0 && dirPath.charAt(dirPath.length() - 1) == '/')
	{
	    dirPath = dirPath.substring(0, dirPath.length() - 1);
	}
	this.dirPath = dirPath;
	this.fileEntry = fileEntry;
	this.sftpChannel = sftpChannel;
	userName = currentUser;
	this.groups = groups;
    }

    public AbstractSFtpUFLFile(UFL ufl, boolean directory, String currentUser)
    {
	super(ufl, directory, currentUser);
    }

    @Override
    public long getLastModifiedTime() throws IOException
    {
	// SFTP reports mtime in seconds, and multiplying by 1000L makes it long epoch milliseconds
	// without int overflow.
	return fileEntry.getAttrs().getMTime() * 1000L;
    }

    @Override
    public long getSize() throws IOException
    {
	return fileEntry.getAttrs().getSize();
    }

    @Override
    public String getOwner() throws IOException
    {
	// Columns of an ls -l style line are permissions, link count, owner and group, so index 2 is
	// the owner.
	return getFileInfo()[2];
    }

    @Override
    public String getGroup() throws IOException
    {
	return getFileInfo()[3];
    }

    @Override
    public String getPermissions() throws IOException
    {
	String permissions = fileEntry.getAttrs().getPermissionsString();
	String[] fileInfo = getFileInfo();
	// Picks one triplet from the last nine characters. For "-rwxr-x---" the owner gets "rwx", a
	// group member gets "r-x" and anyone else gets "---". An owner match wins even if the user is
	// also in the group.
	if (userName.equals(fileInfo[2]))
	{
	    return permissions.substring(permissions.length() - 9,
		    permissions.length() - 6);
	}
	else if (groups != null && groups.contains(fileInfo[3]))
	{
	    return permissions.substring(permissions.length() - 6,
		    permissions.length() - 3);
	}
	else
	{
	    return permissions.substring(permissions.length() - 3);
	}
    }

    protected String[] getFileInfo()
    {
	String longnames = fileEntry.getLongname();
	// Padded columns leave empty strings after splitting on single spaces, and these are dropped
	// so that indexes count real columns.
	final String[] longname = longnames.split(" ");
	List<String> list = new ArrayList<String>();
	for (String info : longname)
	{
	    if (StringUtils.isNotEmpty(info))
	    {
		list.add(info);
	    }
	}
	return list.toArray(new String[0]);
    }

    protected void changeWorkingDirectory(String dir) throws IOException
    {
	try
	{
	    String workDir = sftpChannel.pwd();
	    // Skips cd when the channel is already there; the "" root form counts as a match for a
	    // one-character pwd.
	    if (dir.equals(workDir) || (dir.length() == 0 && workDir.length() == 1))
	    {
		// no need to change directory
		return;
	    }
	    sftpChannel.cd(dir);
	}
	catch (SftpException e)
	{
	    throw new IOException(e.getMessage(), e);
	}
    }
}
