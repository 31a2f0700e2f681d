/*
 * Represents an FTP directory whose listings run on the shared client after changing into the
 * directory's path. Both listing methods filter entries by a regular expression found anywhere in
 * the name and by FileType. They build child UFLs by appending the entry name to this directory's
 * UFL, with a trailing slash for subdirectories. A directory has no content, so the stream methods
 * return null and write does nothing.
 */
package org.gardavan.brackets.ufl.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class FtpUFLDirectory extends AbstractFtpUFLFile {

    public FtpUFLDirectory(UFL ufl, String dirPath, FTPFile ftpFile,
            FTPClient ftpClient, String currentUser) {
        super(ufl, true, dirPath, ftpFile, ftpClient, currentUser);
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException {
        List<UniformFile> uniformFiles = new LinkedList<>();
        // A null dirPath lists whatever directory the client is currently in.
        if (dirPath != null) {
            changeWorkingDirectory(dirPath);
        }
        Pattern patt = null;
        if (pattern != null)
            patt = Pattern.compile(pattern);
        for (FTPFile ftpFile : ftpClient.listFiles()) {
            if (patt != null) {
                Matcher matcher = patt.matcher(ftpFile.getName());
                if (!matcher.find())
                    continue;
            }
            // FILE excludes directories and DIRECTORY excludes files; any other FileType keeps
            // both.
            if (ftpFile.isDirectory()) {
                if (fileType != FileType.FILE) {
                    UFL ufl = new UFL(
                            String.format("%s%s/", getUfl(), ftpFile.getName()));
                    // Child directories get dirPath/name as their own path, e.g. /data with logs
                    // gives /data/logs, so their listings can change into it directly.
                    uniformFiles
                            .add(new FtpUFLDirectory(ufl,
                                    String.format("%s/%s", dirPath,
                                            ftpFile.getName()),
                                    ftpFile, ftpClient, currentUser));
                }
            } else {
                if (fileType != FileType.DIRECTORY) {
                    UFL ufl = new UFL(
                            String.format("%s%s", getUfl(), ftpFile.getName()));
                    // Files keep this directory as their working path and are addressed by bare
                    // name.
                    uniformFiles.add(new FtpUFLFile(ufl, dirPath, ftpFile,
                            ftpClient, currentUser));
                }
            }
        }
        return uniformFiles;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Returns only locations, without wrapping entries in file objects. Unlike innerListFiles,
        // it requests the directory change even when dirPath is null.
        List<UFL> ufls = new LinkedList<>();
        changeWorkingDirectory(dirPath);
        Pattern patt = null;
        if (pattern != null)
            patt = Pattern.compile(pattern);
        for (FTPFile ftpFile : ftpClient.listFiles()) {
            if (patt != null) {
                Matcher matcher = patt.matcher(ftpFile.getName());
                if (!matcher.find())
                    continue;
            }
            if (ftpFile.isDirectory()) {
                if (fileType != FileType.FILE) {
                    UFL ufl = new UFL(
                            String.format("%s%s/", getUfl(), ftpFile.getName()));
                    ufls.add(ufl);
                }
            } else {
                if (fileType != FileType.DIRECTORY) {
                    UFL ufl = new UFL(
                            String.format("%s%s", getUfl(), ftpFile.getName()));
                    ufls.add(ufl);
                }
            }
        }
        return ufls;
    }

    @Override
    protected InputStream innerGetInputStream() {
        return null;
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append) {
        return null;
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
    }
}
