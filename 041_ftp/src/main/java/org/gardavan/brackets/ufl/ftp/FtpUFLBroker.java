/*
 * Adapts a uniform file API to an FTP server through one Apache Commons Net FTPClient. initialize
 * must run before any other operation: it builds the client from the connectionSettings group
 * parameter, builds the public URI, connects, logs in when an account name is set, and switches to
 * binary transfers. Every path is formed by prefixing baseDir to the UFL path. Most operations
 * first move the client's working directory to the parent and then act on bare names, so the
 * working directory is shared state that each call leaves changed. Directory and file objects
 * returned here share the same client.
 */
package org.gardavan.brackets.ufl.ftp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

public class FtpUFLBroker extends AbstractUniformFileBroker {
    public static final String FS_TYPE = "ftp";
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    /**
     * Set by initialize from the connection settings and baseDir; null until then.
     */
    protected URI uri;
    protected FtpConnectionSettings ftpConnectionSettings;
    protected FTPClient ftpClient;
    /**
     * Becomes true only after connect, login and setup all succeed, so a failed initialize can be
     * retried and destroy disconnects only a live session.
     */
    protected boolean initialized = false;

    public FtpUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
        // The connection settings are read from these parameters later, so a null or empty list is
        // rejected up front.
        if (propParams == null || propParams.size() == 0) {
            throw new IllegalArgumentException("There is no config params!");
        }
    }

    /**
     * Creates a fresh client from the settings but does not connect it. Timeouts are configured in
     * seconds and converted to milliseconds, e.g. 30 becomes 30000. Any data connection mode other
     * than 0 or 2 is rejected here, before connecting.
     */
    public void buildFTPClient(AuthSettingsService authSettingsService) {
        ftpConnectionSettings = loadFtpConnectionSettings(authSettingsService);
        ftpClient = new FTPClient();
        // This UTF-8 control encoding is replaced below by the configured encoding.
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.setAutodetectUTF8(true);
        // 设置连接超时时间
        if (ftpConnectionSettings.getConnectionTimeout() > 0) {
            ftpClient.setConnectTimeout(
                    ftpConnectionSettings.getConnectionTimeout() * 1000);
        }
        // 设置数据超时时间
        if (ftpConnectionSettings.getDataTimeout() > 0) {
            ftpClient.setDataTimeout(
                    ftpConnectionSettings.getDataTimeout() * 1000);
        }
        // 设置clientftp编码
        ftpClient.setControlEncoding(ftpConnectionSettings.getEncoding());
        int connMode = ftpConnectionSettings.getDataConnectionMode();
        // 0: active mode, 2: passive mode
        if (connMode == 0)
            ftpClient.enterLocalActiveMode();
        else if (connMode == 2)
            ftpClient.enterLocalPassiveMode();
        else
            throw new UnsupportedOperationException(
                    "Unsupported connection mode!");
    }

    /**
     * Uses the first parameter named connectionSettings, which must be a GroupParameter or the
     * cast fails; when an auth service is given, the settings are read through it. Throws if no
     * such parameter exists.
     */
    protected FtpConnectionSettings loadFtpConnectionSettings(
            AuthSettingsService authSettingsService) {
        for (Parameterization parameterization : propParams) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                if (authSettingsService != null)
                    return FtpConfigurationUtils.readConnectionSettings(
                            (GroupParameter) parameterization,
                            authSettingsService);
                return FtpConfigurationUtils.readConnectionSettings(
                        (GroupParameter) parameterization);
            }
        }
        throw new IllegalArgumentException("Invalid config format!");
    }

    protected URI buildURI() throws URISyntaxException {
        StringBuilder sbud = new StringBuilder();
        sbud.append("ftp://");
        if (ftpConnectionSettings.getAccountName() != null) {
            sbud.append(ftpConnectionSettings.getAccountName());
            sbud.append(":");
            sbud.append(ftpConnectionSettings.getPassword());
            sbud.append("@");
        }
        sbud.append(ftpConnectionSettings.getAddress());
        if (ftpConnectionSettings.getPort() != 21) {
            sbud.append(":");
            sbud.append(ftpConnectionSettings.getPort());
        }
        sbud.append("/");
        sbud.append(baseDir);
        return new URI(sbud.toString());
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        // Existence is decided by a listing of the parent directory; a path with no parent counts
        // as the root and always exists.
        FTPFile ftpFile = getFile(ufl);
        if (ftpFile == null)
            return false;
        return true;
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        FTPFile ftpFile = getFile(ufl);
        if (ftpFile == null)
            throw new FileNotFoundException(ufl.toString());
        return ftpFile.isDirectory();
    }

    /**
     * Looks an entry up by listing its parent directory and matching the exact name, returning
     * null when absent. baseDir and the UFL path are joined without a separator, so one of them
     * must supply the slash: baseDir /data and path /a/b.txt give /data/a/b.txt, parent /data/a,
     * name b.txt. A path with no parent yields a synthetic directory entry with an empty name.
     * Leaves the working directory at the parent.
     */
    protected FTPFile getFile(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        if (file.getParent() != null) {
            changeWorkingDirectory(file.getParent());
            FTPFile[] ftpFiles = ftpClient.listFiles();
            for (int i = 0; i < ftpFiles.length; i++) {
                if (ftpFiles[i].getName().equals(file.getName()))
                    return ftpFiles[i];
            }
            return null;
        } else {
            FTPFile ftpFile = new FTPFile();
            ftpFile.setType(FTPFile.DIRECTORY_TYPE);
            ftpFile.setName("");
            return ftpFile;
        }
    }

    /**
     * Skips the CWD command when the target is null, already current, or empty while the server
     * reports a one-character working directory such as the root. Otherwise a refused change
     * becomes an IOException carrying the server reply.
     */
    protected void changeWorkingDirectory(String dir) throws IOException {
        String workDir = ftpClient.printWorkingDirectory();
        if (dir == null || dir.equals(workDir)
                || (dir.length() == 0 && workDir.length() == 1)) {
            return;
        }
        if (!ftpClient.changeWorkingDirectory(dir)) {
            throw new IOException(String.format(
                    "Change working directory failed! Error code: %d,%s",
                    ftpClient.getReplyCode(), ftpClient.getReplyString()));
        }
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        // Creates each missing directory along the path, starting from the server root. Splitting
        // on / yields empty segments for leading or doubled slashes, which are skipped; /data/a
        // gives '', data, a. A segment that cannot be entered is assumed missing, then created and
        // entered, so the working directory ends at the deepest directory.
        String path = String.format("%s%s", baseDir, ufl.getPath());
        String[] dirs = path.split("/");
        ftpClient.changeWorkingDirectory("/");
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isEmpty())
                continue;
            if (ftpClient.changeWorkingDirectory(dirs[i]))
                continue;
            else {
                if (ftpClient.makeDirectory(dirs[i]))
                    ftpClient.changeWorkingDirectory(dirs[i]);
                else
                    throw new IOException(String.format(
                            "Create directory failed! Error code: %d,%s",
                            ftpClient.getReplyCode(),
                            ftpClient.getReplyString()));
            }
        }
    }

    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException {
        // Creates the file by uploading a single space into the parent directory, so a new file is
        // one byte long rather than empty. A refused upload is reported as AccessDeniedException
        // with the bare name.
        String path = String.format("%s%s", baseDir, ufl.getPath());
        File file = new File(path);
        changeWorkingDirectory(file.getParent());
        FTPFile ftpFile = new FTPFile();
        String name = file.getName();
        ftpFile.setName(name);
        if (!ftpClient.storeFile(name, IOUtils.toInputStream(" ", "utf-8")))
            throw new AccessDeniedException(name);
        return new FtpUFLFile(ufl, file.getParent(), ftpFile, ftpClient,
                ftpConnectionSettings.getAccountName());
    }

    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // An empty combined path, meaning both baseDir and the UFL path are empty, opens the root
        // as a directory.
        if (StringUtils.isEmpty(path)) {
            FTPFile ftpFile = new FTPFile();
            ftpFile.setType(FTPFile.DIRECTORY_TYPE);
            ftpFile.setName("");
            return new FtpUFLDirectory(ufl, path, ftpFile, ftpClient,
                    ftpConnectionSettings.getAccountName());
        } else {
            File file = new File(path);
            changeWorkingDirectory(file.getParent());
            FTPFile[] ftpFiles = ftpClient.listFiles();
            for (int i = 0; i < ftpFiles.length; i++) {
                if (ftpFiles[i].getName().equals(file.getName())) {
                    // Files are given their parent path as working directory, while directories
                    // are given their own full path, which their listings later change into.
                    if (!ftpFiles[i].isDirectory())
                        return new FtpUFLFile(ufl, file.getParent(),
                                ftpFiles[i], ftpClient,
                                ftpConnectionSettings.getAccountName());
                    else
                        return new FtpUFLDirectory(ufl, file.getPath(),
                                ftpFiles[i], ftpClient,
                                ftpConnectionSettings.getAccountName());
                }
            }
            throw new FileNotFoundException(String
                    .format("The file '%s' doesn't existed!", ufl.toString()));
        }
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        // getFile leaves the working directory at the entry's parent, which deleteFile relies on
        // because it addresses entries by bare name.
        FTPFile ftpFile = getFile(ufl);
        if (ftpFile == null)
            return false;
        return deleteFile(ftpFile);
    }

    /**
     * Deletes recursively: a directory is entered, each listed entry is deleted by name relative
     * to it, and then the directory is removed from its parent. Any refused delete throws, so the
     * result is true whenever the method returns.
     */
    protected boolean deleteFile(FTPFile ftpFile) throws IOException {
        if (!ftpFile.isDirectory()) {
            if (!ftpClient.deleteFile(ftpFile.getName()))
                throw new IOException(String.format(
                        "Delete file failed! Error code: %d,%s",
                        ftpClient.getReplyCode(), ftpClient.getReplyString()));
        } else {
            ftpClient.changeWorkingDirectory(ftpFile.getName());
            FTPFile[] ftpFiles = ftpClient.listFiles();
            for (int i = 0; i < ftpFiles.length; i++) {
                deleteFile(ftpFiles[i]);
            }
            // leave the emptied directory before removing it
            ftpClient.changeToParentDirectory();
            if (!ftpClient.removeDirectory(ftpFile.getName())) {
                throw new IOException(String.format(
                        "Delete directory failed! Error code: %d,%s",
                        ftpClient.getReplyCode(), ftpClient.getReplyString()));
            }
        }
        return true;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // A synthetic root entry named / rooted at baseDir lets the directory class do the
        // listing. Its UFL is the broker url with a trailing slash, so child UFLs are formed by
        // appending names. A null pattern selects the unfiltered overloads.
        FTPFile ftpFile = new FTPFile();
        ftpFile.setName("/");
        FtpUFLDirectory uflDirectory = new FtpUFLDirectory(
                new UFL(String.format("%s/", url)), baseDir, ftpFile, ftpClient,
                ftpConnectionSettings.getAccountName());
        if (pattern == null)
            return uflDirectory.list(fileType);
        else
            return uflDirectory.list(fileType, pattern);
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException {
        // Uses the same synthetic root as innerList, but returns file objects bound to the shared
        // client instead of bare UFLs.
        FTPFile ftpFile = new FTPFile();
        ftpFile.setName("/");
        FtpUFLDirectory uflDirectory = new FtpUFLDirectory(
                new UFL(String.format("%s/", url)), baseDir, ftpFile, ftpClient,
                ftpConnectionSettings.getAccountName());
        if (pattern == null)
            return uflDirectory.listFiles(fileType);
        else
            return uflDirectory.listFiles(fileType, pattern);
    }

    @Override
    public void initialize(AuthSettingsService authSettingsService)
            throws IOException {
        // Repeated calls do nothing once a session is established.
        if (initialized)
            return;
        try {
            buildFTPClient(authSettingsService);
            // The URI is built from the settings before connecting; a malformed one is reported as
            // IllegalArgumentException.
            uri = buildURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("realurl is invalid!", e);
        }
        ftpClient.connect(ftpConnectionSettings.getAddress(),
                ftpConnectionSettings.getPort());
        int replyCode = ftpClient.getReplyCode();
        // Only a 2xx greeting counts as a successful connection.
        if (!FTPReply.isPositiveCompletion(replyCode)) {
            throw new IOException(
                    String.format("Connected failed! Error code: %d,%s",
                            replyCode, ftpClient.getReplyString()));
        }
        // With no account name, the session continues without logging in.
        if (ftpConnectionSettings.getAccountName() != null) {
            if (!ftpClient.login(ftpConnectionSettings.getAccountName(),
                    ftpConnectionSettings.getPassword()))
                throw new IOException(String.format(
                        "Login failed! Error code: %d,%s",
                        ftpClient.getReplyCode(), ftpClient.getReplyString()));
        }
        // Binary mode keeps file bytes unchanged in transfer, since the streams here carry raw
        // content.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        initConnectionMode();
        initialized = true;
    }

    /**
     * buildFTPClient already rejected other modes, so when called from initialize only 0 (active)
     * or 2 (passive) arrive here. The mode is applied again on the connected client.
     */
    protected void initConnectionMode() {
        switch (ftpConnectionSettings.getDataConnectionMode()) {
        case 0:
            ftpClient.enterLocalActiveMode();
            break;
        case 2:
            ftpClient.enterLocalPassiveMode();
            break;
        }
    }

    @Override
    public void destroy() throws IOException {
        // Disconnects without logging out and resets the flag, so a later initialize builds a new
        // session.
        if (initialized) {
            ftpClient.disconnect();
            initialized = false;
        }
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        // Both paths are full server paths under baseDir, so the rename needs no working directory
        // change and can move entries between directories.
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        if (!ftpClient.rename(originalPath, targetPath))
            throw new IOException(String.format(
                    "Rename failed! Error code: %d,%s",
                    ftpClient.getReplyCode(), ftpClient.getReplyString()));
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        // For an FtpUFLFile source, getInputStream downloads the content into memory, so it is
        // complete before the target is created on the same client. The target is first created as
        // a one-byte placeholder, then overwritten because append is false.
        UniformFile originalFile = innerOpen(original);
        InputStream inputStream = originalFile.getInputStream();
        innerCreate(target);
        UniformFile targetFile = openFile(target);
        targetFile.write(inputStream, false);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        // Follows the same steps as copy, then removes the source.
        UniformFile originalFile = innerOpen(original);
        InputStream inputStream = originalFile.getInputStream();
        innerCreate(target);
        UniformFile targetFile = openFile(target);
        targetFile.write(inputStream, false);
        deleteFile(original);
    }
}
