/*
 * Exposes a directory tree on a remote SFTP server through the uniform file broker API, and
 * resolves every UFL as baseDir plus the UFL's path. initialize must run first. It finds the
 * connectionSettings group among propParams, builds the sftp URI, opens one JSch session with one
 * sftp channel, and asks the server for the login's groups over a separate exec channel. The sftp
 * channel's working directory is shared state: lookups cd to the parent directory, list "." and
 * match the entry by name. The directories and files handed out reuse that same channel, user and
 * groups. destroy closes both connections.
 */
package org.gardavan.brackets.ufl.sftp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

public class SFtpUFLBroker extends AbstractUniformFileBroker
{
    public static final String FS_TYPE = "sftp";
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    /**
     * Built by initialize from the connection settings and returned by getURI; stays null until
     * initialize has run.
     */
    protected URI uri;
    protected Session sftpSession;
    protected ChannelSftp sftpChannel;
    /**
     * Makes repeated initialize calls and repeated destroy calls no-ops; it becomes true only
     * after the connection and the group lookup have both finished.
     */
    protected boolean initialized = false;
    public static final String EXEC_CHANNEL="exec";
    public static final String GROUPS_SHELL="groups";
    /**
     * Group names reported by the server's groups command, passed to every file and directory this
     * broker creates; null when the lookup fails or prints nothing.
     */
    protected List<String> groups;

    public SFtpUFLBroker(String url, String realUrl,
            List<Parameterization> propParams)
    {
        // The parent constructor runs before the checks below, so it receives realUrl before
        // realUrl has been validated.
        super(url, realUrl, propParams);
        if (!isAbsolutePath(realUrl))
        {
            throw new IllegalArgumentException(
                    "realUrl should be a absolute path!");
        }
        if (propParams == null || propParams.size() == 0)
        {
            throw new IllegalArgumentException("There is no config params!");
        }
    }

    /**
     * Treats a path as absolute when it starts with '/' or when its first ':' is at index 1, as in
     * "C:/data". Both "data/x" and "ab:/x" are rejected. An empty string throws
     * StringIndexOutOfBoundsException from charAt.
     */
    protected boolean isAbsolutePath(String path)
    {
        if (path.charAt(0) == '/')
        {
            return true;
        }
        int inx = path.indexOf(":");
        if (inx != 1)
        {
            return false;
        }
        return true;
    }

    /**
     * JSch callback that supplies no password or passphrase, declines those prompts, answers yes
     * to every yes/no question and echoes each call to standard output; the password itself is
     * given by setPassword in connectSession.
     */
    protected class InteractivedUserInfo implements UserInfo
    {
        @Override
        public String getPassphrase()
        {
            System.out.println("getPassphrase");
            return null;
        }

        @Override
        public String getPassword()
        {
            System.out.println("getPassword");
            return null;
        }

        @Override
        public boolean promptPassword(String s)
        {
            System.out.println("promptPassword:" + s);
            return false;
        }

        @Override
        public boolean promptPassphrase(String s)
        {
            System.out.println("promptPassphrase:" + s);
            return false;
        }

        @Override
        public boolean promptYesNo(String s)
        {
            System.out.println("promptYesNo:" + s);
            return true;
        }

        @Override
        public void showMessage(String s)
        {
            System.out.println("showMessage:" + s);
        }
    }

    /**
     * Opens the SSH session and stores it in sftpSession, replacing any earlier one; a
     * JSchException is rethrown unchecked as BracketRuntimeException.
     */
    public void connectSession(SFtpConnectionSettings sftpConnectionSettings)
    {
        JSch jsch = new JSch();
        try
        {
            sftpSession = jsch.getSession(sftpConnectionSettings
                    .getAccountName(), sftpConnectionSettings.getAddress(),
                    sftpConnectionSettings.getPort());
            if (sftpConnectionSettings.getPassword() != null)
            {
                sftpSession.setPassword(sftpConnectionSettings.getPassword());
            }
            sftpSession.setUserInfo(new InteractivedUserInfo());
            // This writes into the settings object's own props map before setConfig copies it, so
            // the caller's settings keep this entry afterwards.
            sftpConnectionSettings.getProps().put("StrictHostKeyChecking", "no");
            sftpSession.setConfig(sftpConnectionSettings.getProps());
            // The configured timeout is multiplied by 1000 because JSch takes milliseconds, e.g.
            // 30 becomes 30000.
            sftpSession.connect(sftpConnectionSettings.getConnectionTimeout()
                    * 1000);
        }
        catch (JSchException e)
        {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Picks the first parameter named connectionSettings, which must be a GroupParameter or the
     * cast throws. When an AuthSettingsService is given, it is passed on to the reader. If no
     * parameter has that name, IllegalArgumentException is thrown.
     */
    protected SFtpConnectionSettings loadSFtpConnectionSettings(
            AuthSettingsService authSettingsService)
    {
        Parameterization parameterization;
        Iterator<Parameterization> paramItr = propParams.iterator();
        while (paramItr.hasNext())
        {
            parameterization = paramItr.next();
            if (parameterization.getName()
                    .equals(PARAM_CONNECTION_SETTINGS))
            {
                if (authSettingsService != null)
                {
                    return SFtpConfigurationUtils.readConnectionSettings(
                            (GroupParameter) parameterization,
                            authSettingsService);
                }
                else
                {
                    return SFtpConfigurationUtils.readConnectionSettings(
                            (GroupParameter) parameterization);
                }
            }
        }
        throw new IllegalArgumentException("Invalid config format!");
    }

    protected URI buildURI(SFtpConnectionSettings sftpConnectionSettings)
            throws URISyntaxException
    {
        StringBuilder sbud = new StringBuilder();
        sbud.append("sftp://");
        if (sftpConnectionSettings.getAccountName() != null)
        {
            sbud.append(sftpConnectionSettings.getAccountName());
            sbud.append("@");
        }
        sbud.append(sftpConnectionSettings.getAddress());
        if (sftpConnectionSettings.getPort() != 22)
        {
            sbud.append(":");
            sbud.append(sftpConnectionSettings.getPort());
        }
        return new URI(sbud.toString());
    }

    /**
     * Connects a new session first and only then opens the sftp channel on it, because JSch opens
     * channels only on a connected session.
     */
    protected void connectSFtpChannel(
            SFtpConnectionSettings sftpConnectionSettings)
    {
        connectSession(sftpConnectionSettings);
        try
        {
            sftpChannel = (ChannelSftp) sftpSession
                    .openChannel("sftp");
            sftpChannel.connect();
        }
        catch (JSchException e)
        {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A lookup that finds no entry means the file is absent; a failed listing still surfaces as
     * IOException rather than false.
     */
    @Override
    protected boolean innerExist(UFL ufl) throws IOException
    {
        LsEntry lsEntry = getFile(ufl);
        if (lsEntry == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Unlike innerExist, a missing entry here throws FileNotFoundException instead of returning
     * false.
     */
    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException
    {
        LsEntry lsEntry = getFile(ufl);
        if (lsEntry == null)
        {
            throw new FileNotFoundException(ufl.toString());
        }
        return lsEntry.getAttrs().isDir();
    }

    /**
     * Splits baseDir plus path into parent and name, cds to the parent and scans its listing for
     * that name. For example, baseDir "/data" and path "/a/b.txt" list "/data/a" looking for
     * "b.txt". Returns null when no entry matches, and leaves the channel in the parent directory.
     */
    @SuppressWarnings("unchecked")
    protected LsEntry getFile(UFL ufl) throws IOException
    {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        changeWorkingDirectory(file.getParent());
        Vector<LsEntry> vector = null;
        try
        {
            vector = sftpChannel.ls(".");
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        LsEntry entry;
        Iterator<LsEntry> iterator = vector.iterator();
        while (iterator.hasNext())
        {
            entry = iterator.next();
            if (entry.getFilename().equals(file.getName()))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Skips the cd when already there. An empty dir counts as already there when pwd is a single
     * character such as "/". A relative dir resolves against the current working directory, so
     * callers depend on where earlier calls left the channel.
     */
    protected void changeWorkingDirectory(String dir) throws IOException
    {
        try
        {
            String workDir = sftpChannel.pwd();
            if (dir.equals(workDir) || (dir.length() == 0
                    && workDir.length() == 1))
            {
                return;
            }
            sftpChannel.cd(dir);
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Walks the path components from the root, cd-ing into each one and creating it with mkdir
     * only when the cd fails. For baseDir "/data" and path "/x/y", split gives ["", "data", "x",
     * "y"]. Starting at index 1 skips the empty leading part; "data" becomes "/data", and "x" and
     * "y" then resolve relative to it.
     */
    @Override
    protected void innerMkDirs(UFL ufl) throws IOException
    {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        String[] dirs = path.split("/");
        int inx = 1;
        String dir = null;
        // If baseDir itself does not exist, this throws IOException before any mkdir is tried.
        changeWorkingDirectory(baseDir);
        while (inx < dirs.length)
        {
            try
            {
                dir = dirs[inx];
                if (inx == 1)
                {
                    // Prefixing '/' makes the first component resolve from the root instead of
                    // from the current directory.
                    dir = "/" + dir;
                }
                changeWorkingDirectory(dir);
            }
            catch (IOException e)
            {
                try
                {
                    sftpChannel.mkdir(dir);
                }
                catch (SftpException e1)
                {
                    throw new IOException(e1.getMessage(), e1);
                }
                // Enters the new directory so the next component is created inside it.
                changeWorkingDirectory(dir);
            }
            inx++;
        }
    }

    /**
     * Uploads zero bytes under the name; with JSch's default overwrite mode this empties any
     * existing file of that name. The returned file is built from name and directory alone, with
     * no listing entry or groups.
     */
    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException
    {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        changeWorkingDirectory(file.getParent());
        try
        {
            sftpChannel.put(new ByteArrayInputStream(new byte[0]), file.getName());
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return new SFtpUFLFile(ufl, file.getParent(), file.getName(),
                sftpChannel, sftpSession.getUserName());
    }

    /**
     * Finds the entry by name in the parent's listing. A regular file gets the parent directory as
     * its dirPath, while a directory gets its own full path, because a directory lists its own
     * contents.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException
    {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        changeWorkingDirectory(file.getParent());
        try
        {
            for (LsEntry entry : (Vector<LsEntry>) sftpChannel.ls("."))
            {
                if (entry.getFilename().equals(file.getName()))
                {
                    if (!entry.getAttrs().isDir())
                    {
                        return new SFtpUFLFile(ufl, file.getParent(), entry,
                                sftpChannel, sftpSession.getUserName(),groups);
                    }
                    else
                    {
                        return new SFtpUFLDirectory(ufl, file.getPath(), entry,
                                sftpChannel, sftpSession.getUserName(),groups);
                    }
                }
            }
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        throw new FileNotFoundException(String.format(
                "The file '%s' doesn't existed!", ufl.toString()));
    }

    /**
     * Returns false only when the entry is absent; otherwise deleteFile either returns true or
     * throws.
     */
    @Override
    protected boolean innerDelete(UFL ufl) throws IOException
    {
        LsEntry entry = getFile(ufl);
        if (entry == null)
        {
            return false;
        }
        return deleteFile(entry);
    }

    /**
     * Works relative to the current directory, which must be the entry's parent. Files are removed
     * with rm. Directories are entered, emptied recursively while skipping "." and "..", then left
     * with cd ".." and removed with rmdir, which needs them empty.
     */
    @SuppressWarnings("unchecked")
    protected boolean deleteFile(LsEntry entry) throws IOException
    {
        try
        {
            if (!entry.getAttrs().isDir())
            {
                sftpChannel.rm(entry.getFilename());
            }
            else
            {
                changeWorkingDirectory(entry.getFilename());
                for (LsEntry childEntry : (Vector<LsEntry>) sftpChannel.ls("."))
                {
                    if (childEntry.getFilename().equals("."))
                        continue;
                    if (childEntry.getFilename().equals(".."))
                        continue;
                    deleteFile(childEntry);
                }
                // Returning to the parent lets the relative name given to rmdir resolve, and
                // leaves a recursive caller's loop in its own directory.
                changeWorkingDirectory("..");
                sftpChannel.rmdir(entry.getFilename());
            }
            return true;
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Lists from the broker's root: a directory object for baseDir is built with the URL plus a
     * trailing slash, so each child UFL is that URL plus the child's name. A null pattern selects
     * the unfiltered overload.
     */
    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException
    {
        SFtpUFLDirectory uflDirectory = new SFtpUFLDirectory(
                new UFL(String.format("%s/", url)), baseDir, getRoot(),
                sftpChannel, sftpSession.getUserName(),groups);
        if (pattern == null)
        {
            return uflDirectory.list(fileType);
        }
        return uflDirectory.list(fileType, pattern);
    }

    /**
     * Returns the "." entry from baseDir's listing, which supplies the root's own attributes;
     * returns null if the server lists no such entry.
     */
    @SuppressWarnings("unchecked")
    protected LsEntry getRoot() throws IOException
    {
        changeWorkingDirectory(baseDir);
        Vector<LsEntry> vector = null;
        try
        {
            vector = sftpChannel.ls(".");
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        LsEntry entry;
        Iterator<LsEntry> iterator = vector.iterator();
        while (iterator.hasNext())
        {
            entry = iterator.next();
            if (entry.getFilename().equals("."))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Uses the same root directory object as innerList, but returns file objects instead of UFLs.
     */
    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException
    {
        SFtpUFLDirectory uflDirectory = new SFtpUFLDirectory(
                new UFL(String.format("%s/", url)), baseDir, getRoot(),
                sftpChannel, sftpSession.getUserName(),groups);
        if (pattern == null)
        {
            return uflDirectory.listFiles(fileType);
        }
        return uflDirectory.listFiles(fileType, pattern);
    }

    @Override
    public URI getURI()
    {
        return uri;
    }

    /**
     * Steps run in a fixed order: settings, URI, channel, and groups last, since the group lookup
     * needs the connected session. A failure at any step leaves initialized false, so a later call
     * tries again.
     */
    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException
    {
        if (!initialized)
        {
            try
            {
                SFtpConnectionSettings sftpConnectionSettings = loadSFtpConnectionSettings(
                        authSettingsService);
                uri = buildURI(sftpConnectionSettings);
                connectSFtpChannel(sftpConnectionSettings);
            }
            catch (URISyntaxException e)
            {
                throw new IllegalArgumentException("realurl is invalid!", e);
            }
            groups = this.getGroups();
            initialized = true;
        }
    }

    /**
     * The finally block clears the flag even when a disconnect throws, so initialize can run again
     * afterwards.
     */
    @Override
    public void destroy() throws IOException
    {
        if (initialized)
        {
            try
            {
                sftpChannel.disconnect();
                sftpSession.disconnect();
            }
            finally
            {
                initialized = false;
            }
        }
    }

    /**
     * Runs the same steps as copy and then calls deleteFile on the source. If an earlier step
     * throws, the source stays and the target may already exist empty.
     */
    @Override
    public void rename(UFL original, UFL target) throws IOException
    {
        // FIXME do not have transaction
        UniformFile originalFile = innerOpen(original);
        InputStream inputStream = originalFile.getInputStream();
        innerCreate(target);
        UniformFile targetFile = openFile(target);
        targetFile.write(inputStream, false);
        deleteFile(original);
    }

    /**
     * Creates an empty target with innerCreate, reopens it with openFile and overwrites it with
     * the source stream; the target's parent directory must already exist, or the cd inside
     * innerCreate throws.
     */
    @Override
    public void copy(UFL original, UFL target) throws IOException
    {
        UniformFile originalFile = innerOpen(original);
        InputStream inputStream = originalFile.getInputStream();
        innerCreate(target);
        UniformFile targetFile = openFile(target);
        targetFile.write(inputStream, false);
    }

    /**
     * Runs the same steps as rename.
     */
    @Override
    public void move(UFL original, UFL target) throws IOException
    {
        UniformFile originalFile = innerOpen(original);
        InputStream inputStream = originalFile.getInputStream();
        innerCreate(target);
        UniformFile targetFile = openFile(target);
        targetFile.write(inputStream, false);
        deleteFile(original);
    }
    
    /**
     * Runs the groups command on a separate exec channel, joins every output line with no
     * separator and splits the result on spaces. For example, the output "staff wheel" yields
     * [staff, wheel]. Returns null when the output is empty or the exec fails; Arrays.asList makes
     * the returned list fixed-size.
     */
    private List<String> getGroups(){
        ChannelExec channelExec = null;
        BufferedReader inputStreamReader = null;
        String fullGroups = "";
        List<String> groups = null;
        try {
            channelExec = (ChannelExec) sftpSession.openChannel(EXEC_CHANNEL);
            channelExec.setCommand(GROUPS_SHELL);
            channelExec.connect();
            inputStreamReader = new BufferedReader(new InputStreamReader(channelExec.getInputStream()));
            String line = null;
            while((line = inputStreamReader.readLine()) != null){
                fullGroups += line;
            }
        } catch (IOException | JSchException e) {
            // group lookup is best effort; failures leave groups unset
        }finally{
            try {
                // Either resource may be null here if openChannel or connect failed; the reader is
                // closed before the channel is disconnected.
                if(inputStreamReader != null){
                    inputStreamReader.close();
                }
                if(channelExec != null){
                    channelExec.disconnect();
                }
            } catch (IOException e) {
                // ignore close failures
            }
        }
        
        if(StringUtils.isNotEmpty(fullGroups)){
            groups = Arrays.asList((StringUtils.split(fullGroups, " ")));
        }
        return groups;
       
    }
}
