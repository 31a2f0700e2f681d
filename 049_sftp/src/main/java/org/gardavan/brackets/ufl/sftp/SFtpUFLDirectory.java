/*
 * Represents a remote directory. Its listing methods cd into dirPath, list "." on the shared
 * channel and filter entries by an optional regex and by FileType. Each child UFL is this UFL plus
 * the entry name, with a trailing slash for directories, and child objects reuse the channel, user
 * and groups. The stream getters return null and innerWrite ignores its input.
 */
package org.gardavan.brackets.ufl.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class SFtpUFLDirectory extends AbstractSFtpUFLFile
{
    /**
     * Passes true to the parent to mark this object as a directory; dirPath is the directory's own
     * path, not its parent's.
     */
    public SFtpUFLDirectory(UFL ufl, String dirPath, LsEntry fileEntry,
            ChannelSftp sftpChannel, String currentUser,List<String> groups)
    {
        super(ufl, true, dirPath, fileEntry, sftpChannel, currentUser,groups);
    }

    /**
     * The pattern is applied with find, so it can match anywhere in the name: "log" accepts both
     * "log.txt" and "catalog". The regex check runs before the "." and ".." check, and those two
     * entries are never returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<UniformFile> innerListFiles(FileType fileType,
            String pattern) throws IOException
    {
        List<UniformFile> uniformFiles = new LinkedList<UniformFile>();
        changeWorkingDirectory(dirPath);
        Pattern patt = null;
        if (pattern != null)
        {
            patt = Pattern.compile(pattern);
        }
        UFL ufl;
        UniformFile uniformFile;
        try
        {
            for (LsEntry entry : (List<LsEntry>) sftpChannel.ls("."))
            {
                if (patt != null)
                {
                    Matcher matcher = patt.matcher(entry.getFilename());
                    if (!matcher.find())
                    {
                        continue;
                    }
                }
                // FILE excludes directories and DIRECTORY excludes regular files; any other type
                // lets both through.
                if (entry.getAttrs().isDir()
                        && fileType != FileType.FILE)
                {
                    if (entry.getFilename().equals("."))
                        continue;
                    if (entry.getFilename().equals(".."))
                        continue;
                    // The trailing slash marks a directory UFL: this UFL ".../a/" and entry "b"
                    // give ".../a/b/".
                    ufl = new UFL(String.format("%s%s/", getUfl(),
                            entry.getFilename()));
                    // Joins the child path with '/', e.g. "/data" and "x" give "/data/x", so the
                    // child can cd straight into itself when listed.
                    uniformFile = new SFtpUFLDirectory(ufl,
                            String.format("%s/%s", dirPath, entry.getFilename()),
                            entry, sftpChannel, currentUser,groups);
                    uniformFiles.add(uniformFile);
                }
                else if (fileType != FileType.DIRECTORY && !entry.getAttrs().isDir())
                {
                    ufl = new UFL(String.format("%s%s", getUfl(),
                            entry.getFilename()));
                    // A file keeps this directory's path as its dirPath, since SFtpUFLFile cds to
                    // its parent before each transfer.
                    uniformFile = new SFtpUFLFile(ufl, dirPath, entry,
                            sftpChannel, currentUser,groups);
                    uniformFiles.add(uniformFile);
                }
            }
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return uniformFiles;
    }

    /**
     * Applies the same filtering as innerListFiles but returns only the UFLs, without building
     * file objects.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException
    {
        List<UFL> ufls = new LinkedList<UFL>(); 
        changeWorkingDirectory(dirPath);
        Pattern patt = null;
        if (pattern != null)
        {
            patt = Pattern.compile(pattern);
        }
        UFL ufl;
        try
        {
            for (LsEntry entry : (List<LsEntry>) sftpChannel.ls("."))
            {
                if (patt != null)
                {
                    Matcher matcher = patt.matcher(entry.getFilename());
                    if (!matcher.find())
                    {
                        continue;
                    }
                }
                if (entry.getAttrs().isDir()
                        && fileType != FileType.FILE)
                {
                    if (entry.getFilename().equals("."))
                        continue;
                    if (entry.getFilename().equals(".."))
                        continue;
                    ufl = new UFL(String.format("%s%s/", getUfl(),
                            entry.getFilename()));
                    ufls.add(ufl);
                }
                else if (fileType != FileType.DIRECTORY && !entry.getAttrs().isDir())
                {
                    ufl = new UFL(String.format("%s%s", getUfl(),
                            entry.getFilename()));
                    ufls.add(ufl);
                }
            }
        }
        catch (SftpException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return ufls;
    }

    @Override
    protected InputStream innerGetInputStream()
    {
        return null;
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append)
    {
        return null;
    }

    @Override
    protected void innerWrite(InputStream is, boolean append) throws IOException
    {
    }
}
