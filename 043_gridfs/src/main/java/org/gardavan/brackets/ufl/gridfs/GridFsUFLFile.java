/*
 * Represents a single GridFS file as a UniformFile, with its size and modification time taken from
 * the FileBean given at construction. Reads open a download stream from the shared
 * GridFsFileSystem at realPath. Writes either upload the whole input stream or append through a
 * GridFsOutputStream, and the size recorded in the FileBean decides which path is taken.
 */
package org.gardavan.brackets.ufl.gridfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class GridFsUFLFile extends AbstractUniformFile {

    private static final long serialVersionUID = 1L;

    protected FileBean fileBean;
    protected GridFsFileSystem fileSystem;
    protected String realPath;

    public GridFsUFLFile(UFL ufl, String basePath, FileBean fileBean,
	    GridFsFileSystem fileSystem) {
	// The false flag marks this object as a file rather than a directory.
	super(ufl, false, null);
	Validate.notNull(basePath, "basePath is null!");
	Validate.notNull(fileBean, "fileBean is null!");
	Validate.notNull(fileSystem, "fileSystem is null!");
	this.fileBean = fileBean;
	this.fileSystem = fileSystem;
	// The same basePath-plus-UFL-path rule as the directory class, so both resolve to matching
	// storage paths.
	this.realPath = String.format("%s%s", basePath, ufl.getPath());
    }

    @Override
    public long getLastModifiedTime() throws IOException {
	return fileBean.getLastModifiedTime();
    }

    @Override
    public long getSize() throws IOException {
	return fileBean.getSize();
    }

    @Override
    public String getOwner() throws IOException {
	return null;
    }

    @Override
    public String getGroup() throws IOException {
	return null;
    }

    @Override
    public String getPermissions() throws IOException {
	return "rw-";
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) {
	return null;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
	    throws IOException {
	return null;
    }

    @Override
    protected synchronized InputStream innerGetInputStream() throws IOException {
	return fileSystem.openDownloadStream(realPath);
    }

    @Override
    protected synchronized OutputStream innerGetOutputStream(boolean append)
	    throws IOException {
	// An empty file has nothing to append to, so append is forced to false; e.g. append=true with
	// size 0 opens a non-append stream.
	if (fileBean.getSize() == 0) {
	    return new GridFsOutputStream(realPath, fileSystem, false);
	} else {
	    return new GridFsOutputStream(realPath, fileSystem, append);
	}
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
	    throws IOException {
	// Append only streams through GridFsOutputStream when the recorded size is above zero; an
	// append to an empty file falls through to a plain upload.
	if (append && fileBean.getSize() > 0) {
	    OutputStream os = innerGetOutputStream(true);
	    try {
		// Copies in 8192-byte chunks until read returns -1; the finally block closes the output
		// stream even when a read or write throws.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
		    os.write(buffer, 0, n);
		}
	    } finally {
		os.close();
	    }
	} else {
	    // Covers both overwrite and append-to-empty; the input stream is left open for the caller
	    // to close.
	    fileSystem.uploadStream(realPath, is);
	}
    }

}
