/*
 * Represents a directory on an FTP server and lists its children from the server's listing. Both
 * listing methods move the shared FTPClient into dirPath, filter entries by a regular expression
 * on the name, and keep them by FileType; innerListFiles wraps each kept entry in a new directory
 * or file object on the same client and user, while innerList returns only UFLs.
 */
package org.gardavan.brackets.ufl.nodzfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

/**
 * FTP文件夹
 */
public class NodzFsUFLDirectory extends AbstractNodzFsUFLFile
{
    public NodzFsUFLDirectory(UFL ufl, String dirPath, FTPFile ftpFile,
            FTPClient ftpClient, String currentUser)
    {
        super(ufl, true, dirPath, ftpFile, ftpClient, currentUser);
    }

    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException
    {
        List<UniformFile> uniformFiles = new LinkedList<UniformFile>();
        // listFiles() with no argument lists the client's current working directory, so this move
        // must come first.
        changeWorkingDirectory(this.dirPath);
        Pattern patt = null;
        if (pattern != null)
        {
            patt = Pattern.compile(pattern);
        }
        for (FTPFile ftpFile : ftpClient.listFiles())
        {
            Matcher matcher;
            // find() matches anywhere in the name, so pattern "log" keeps both "log" and
            // "old.log.gz"; a null pattern keeps every entry.
            if (patt == null || (matcher = patt.matcher(ftpFile.getName())).find())
            {
                // FILE drops directories, DIRECTORY drops files, and any other value keeps both
                // kinds.
                if (ftpFile.isDirectory() && fileType != FileType.FILE)
                {
                    // A child UFL appends the name to this UFL, with a trailing slash only for
                    // directories: "a/" with "sub" gives "a/sub/", with "x.txt" gives "a/x.txt".
                    UFL ufl = new UFL(String.format("%s%s/", this.getUfl(),
                            ftpFile.getName()));
                    uniformFiles.add(new NodzFsUFLDirectory(ufl, String.format(
                            "%s/%s/", dirPath, ftpFile.getName()), ftpFile,
                            ftpClient, currentUser));
                }
                else if (fileType != FileType.DIRECTORY && !ftpFile.isDirectory())
                {
                    UFL ufl = new UFL(String.format("%s%s", this.getUfl(),
                            ftpFile.getName()));
                    // The file gets this directory's dirPath, not a path of its own, and is later
                    // reached by name from there.
                    uniformFiles.add(new NodzFsUFLFile(ufl, dirPath, ftpFile,
                            ftpClient, currentUser));
                }
            }
        }
        return uniformFiles;
    }

    /**
     * Uses the same filtering as innerListFiles but builds only UFLs, creating no file objects.
     */
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException
    {
        List<UFL> ufls = new LinkedList<UFL>();
        changeWorkingDirectory(this.dirPath);
        Pattern patt = null;
        if (pattern != null)
        {
            patt = Pattern.compile(pattern);
        }
        for (FTPFile ftpFile : ftpClient.listFiles())
        {
            Matcher matcher;
            if (patt == null || (matcher = patt.matcher(ftpFile.getName())).find())
            {
                if (ftpFile.isDirectory() && fileType != FileType.FILE)
                {
                    UFL ufl = new UFL(String.format("%s%s/", this.getUfl(),
                            ftpFile.getName()));
                    ufls.add(ufl);
                }
                else if (fileType != FileType.DIRECTORY && !ftpFile.isDirectory())
                {
                    UFL ufl = new UFL(String.format("%s%s", this.getUfl(),
                            ftpFile.getName()));
                    ufls.add(ufl);
                }
            }
        }
        return ufls;
    }

    protected void innerWrite(InputStream is, boolean append)
            throws IOException
    {
    }

    protected InputStream innerGetInputStream()
    {
        return null;
    }

    protected OutputStream innerGetOutputStream(boolean append)
    {
        return null;
    }

}
