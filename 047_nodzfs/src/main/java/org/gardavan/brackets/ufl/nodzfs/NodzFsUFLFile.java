/*
 * Represents a single file on an FTP server and moves its content through the shared FTPClient.
 * Each transfer first changes into dirPath and then names the file by its bare name, and a failed
 * transfer becomes an IOException carrying the server's reply code and text.
 */
package org.gardavan.brackets.ufl.nodzfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

/**
 * FTP文件
 *
 */
public class NodzFsUFLFile  extends AbstractNodzFsUFLFile {
    private static final long serialVersionUID = 1L;


    public NodzFsUFLFile(UFL ufl, String parentPath, FTPFile file,
                         FTPClient ftpClient, String currentUser) {
        super(ufl, false, parentPath, file, ftpClient, currentUser);
    }

    /**
     * A file has no children, so both listing methods return null rather than a list.
     */
    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) {
        return null;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern) {
        return null;
    }

    /**
     * The whole file is read into memory before returning, so the stream no longer uses the
     * connection and costs the file's full size in heap.
     */
    @Override
    protected synchronized InputStream innerGetInputStream() throws IOException {
        changeWorkingDirectory(this.dirPath);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (!ftpClient.retrieveFile(this.ftpFile.getName(), os)) {
            throw new IOException(String.format(
                    "Get input stream failed! Error code: %d,%s",
                    ftpClient.getReplyCode(), ftpClient.getReplyString()));
        }
        return new ByteArrayInputStream(os.toByteArray());
    }

    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
            throws IOException {
        changeWorkingDirectory(this.dirPath);
        // append adds to the end instead of replacing the file; a null stream means the server
        // refused the transfer.
        OutputStream os = append ? ftpClient.appendFileStream(ftpFile.getName())
                : ftpClient.storeFileStream(ftpFile.getName());
        if (os == null) {
            throw new IOException(String.format(
                    "Get output stream failed! Error code: %d,%s",
                    ftpClient.getReplyCode(), ftpClient.getReplyString()));
        }
        return new FtpOutputStream(ftpClient, os);
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        changeWorkingDirectory(this.dirPath);
        boolean stored = append ? ftpClient.appendFile(ftpFile.getName(), is)
                : ftpClient.storeFile(ftpFile.getName(), is);
        // The input stream is closed whether the server reported success or failure, but not if
        // the transfer call throws.
        is.close();
        if (!stored) {
            throw new IOException(String.format(
                    "Write failed! Error code: %d,%s",
                    ftpClient.getReplyCode(), ftpClient.getReplyString()));
        }
    }
}
