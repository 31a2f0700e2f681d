/*
 * Represents a directory in the GridFS file system as a UniformFile, with its size and
 * modification time taken from the FileBean given at construction. Listing asks the shared
 * GridFsFileSystem for the entries under realPath, filters them by FileType and turns each entry's
 * full path back into a UFL under the broker URL. Child directories become new GridFsUFLDirectory
 * objects and child files become GridFsUFLFile objects, and both reuse this basePath and
 * fileSystem. Nothing is written through a directory.
 */
package org.gardavan.brackets.ufl.gridfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;

public class GridFsUFLDirectory extends AbstractUniformFile {

    private static final long serialVersionUID = 1L;

    protected FileBean fileBean;
    protected GridFsFileSystem fileSystem;
    protected String basePath;
    /**
     * Storage-side path: basePath followed by the UFL path, e.g. "/root" and "/docs" give
     * "/root/docs".
     */
    protected String realPath;

    public GridFsUFLDirectory(UFL ufl, String basePath, FileBean fileBean,
	    GridFsFileSystem fileSystem) {
	// The true flag marks this object as a directory; the validation runs after the super call, so
	// a null ufl fails there before these checks.
	super(ufl, true, null);
	Validate.notNull(fileSystem, "fileSystem is null!");
	Validate.notNull(basePath, "basePath is null!");
	Validate.notNull(fileBean, "fileBean is null!");
	this.fileBean = fileBean;
	this.fileSystem = fileSystem;
	this.basePath = basePath;
	realPath = String.format("%s%s", basePath, ufl.getPath());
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

    /**
     * Fixed value; it is not read from the FileBean.
     */
    @Override
    public String getPermissions() throws IOException {
	return "rw-";
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
	    throws IOException {
	List<FileBean> fileList = getFileBeans(pattern);
	List<UniformFile> files = new LinkedList<UniformFile>();
	for (FileBean fb : fileList) {
	    // FILE drops directories, DIRECTORY drops files, and any other FileType, such as ALL,
	    // keeps both.
	    if (fb.isDirectory() && fileType != FileType.FILE) {
		// UFLHelper reduces the entry's full path against basePath, and the result is appended to
		// the broker URL to form the child's UFL.
		String relativePath = UFLHelper.extractRelativePath(
			fb.getFullPath(), basePath);
		UFL ufl = new UFL(String.format("%s%s",
			this.ufl.getBrokerUrl(), relativePath));
		UniformFile file = new GridFsUFLDirectory(ufl, basePath, fb,
			fileSystem);
		files.add(file);
		continue;
	    }
	    if (!fb.isDirectory() && fileType != FileType.DIRECTORY) {
		String relativePath = UFLHelper.extractRelativePath(
			fb.getFullPath(), basePath);
		UFL ufl = new UFL(String.format("%s%s",
			this.ufl.getBrokerUrl(), relativePath));
		UniformFile file = new GridFsUFLFile(ufl, basePath, fb,
			fileSystem);
		files.add(file);
	    }
	}
	return files;
    }

    /**
     * A null pattern selects the unfiltered list call; otherwise the pattern is passed to the
     * filtered overload.
     */
    private List<FileBean> getFileBeans(String pattern) throws IOException {
	List<FileBean> fileList;
	if (pattern == null) {
	    fileList = fileSystem.list(realPath);
	} else {
	    fileList = fileSystem.list(realPath, pattern);

	}
	return fileList;
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
	    throws IOException {
	List<FileBean> fileList = getFileBeans(pattern);
	List<UFL> files = new LinkedList<UFL>();
	for (FileBean fb : fileList) {
	    if (fb.isDirectory() && fileType != FileType.FILE) {
		String relativePath = UFLHelper.extractRelativePath(
			fb.getFullPath(), basePath);
		UFL ufl = new UFL(String.format("%s%s",
			this.ufl.getBrokerUrl(), relativePath));
		files.add(ufl);
		continue;
	    }
	    if (!fb.isDirectory() && fileType != FileType.DIRECTORY) {
		String relativePath = UFLHelper.extractRelativePath(
			fb.getFullPath(), basePath);
		UFL ufl = new UFL(String.format("%s%s",
			this.ufl.getBrokerUrl(), relativePath));
		files.add(ufl);
	    }
	}
	return files;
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
