/*
 * Represents one HDFS file as a UniformFile, reading and writing its bytes through the broker's
 * shared FileSystem at basePath plus the UFL path. Size, time, owner and group come from the
 * status given at construction, while permissions are looked up again on each call. Listing does
 * not apply to a file, so both list methods return null.
 */
package org.gardavan.brackets.ufl.hdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class HdfsUFLFile extends AbstractUniformFile {
    /**
     * Shared by every instance and read on each write; setBufferSize changes it for all later
     * writes.
     */
    protected static int BUFFER_SIZE = 65536;
    private static final long serialVersionUID = 1L;
    protected FileSystem fileSystem;
    protected FileStatus fileStatus;
    protected String realPath;


    public HdfsUFLFile(UFL ufl, String basePath, FileStatus fileStatus,
            FileSystem fileSystem, String currentUser) {
        super(ufl, false, currentUser);
        Validate.notNull(fileSystem, "fileSystem is null!", new Object[0]);
        Validate.notNull(basePath, "basePath is null!", new Object[0]);
        Validate.notNull(fileStatus, "fileStatus is null!", new Object[0]);
        this.fileSystem = fileSystem;
        this.fileStatus = fileStatus;
        this.currentUser = currentUser;
        // Unlike a directory's path, this one has no trailing slash, for example "/data/x.csv".
        realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    @Override
    public long getLastModifiedTime() throws IOException {
        return fileStatus.getModificationTime();
    }

    @Override
    public long getSize() throws IOException {
        return fileStatus.getLen();
    }

    @Override
    public String getOwner() throws IOException {
        return fileStatus.getOwner();
    }

    @Override
    public String getGroup() throws IOException {
        return fileStatus.getGroup();
    }

    @Override
    public String getPermissions() throws IOException {
        // Fetches a fresh status, so a permission change made after construction is seen. If the
        // owner matches the current user the user bits are returned; otherwise the other bits are
        // returned.
        FileStatus status = fileSystem.getFileStatus(new Path(realPath));
        if (status.getOwner().equals(currentUser)) {
            return status.getPermission().getUserAction().SYMBOL;
        } else {
            return  status.getPermission().getOtherAction().SYMBOL;
        } 
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) {
        return null;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern) {
        return null;
    }

    @Override
    protected synchronized InputStream innerGetInputStream() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return fileSystem.open(new Path(realPath));
    }

    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
            throws IOException {
        if (append) {
            // Append extends the existing file; otherwise create replaces any existing content.
            return fileSystem.append(new Path(realPath));
        } else {
            return fileSystem.create(new Path(realPath));
        }
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        OutputStream os;

        if (append) {
            os = fileSystem.append(new Path(realPath));
        } else {
            os = fileSystem.create(new Path(realPath));
        }

        byte[] byteBuffer = new byte[BUFFER_SIZE];
        try {
            while (true) {
                int len = is.read(byteBuffer);
                // read returns -1 at the end of the stream. The check also stops on 0, which
                // happens when the buffer size is 0; in that case nothing is copied, and a
                // non-append write leaves the file empty.
                if (len < 1) {
                    break;
                }
                os.write(byteBuffer, 0, len);
            }
        } finally {
            // Only the output stream is closed here; the input stream stays open for its caller to
            // close.
            os.close();
        }
    }

    public static void setBufferSize(int bufferSize){
        BUFFER_SIZE = bufferSize;
    }

}
