/*
 * Represents a directory in the Azure-backed file system. It lists its own real path, which is
 * basePath plus the locator path, and turns each listed FileBean into a child locator or into a
 * child AzureUFLDirectory or AzureUFLFile that shares its basePath, file system and user. Stream
 * and write operations are refused, and its metadata comes either from the FileBean it was built
 * with or from fixed values.
 */
package org.gardavan.brackets.ufl.azure;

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

/**
 * Azure目录文件的统一文件描述
 */
public class AzureUFLDirectory extends AbstractUniformFile {

	protected FileBean fileBean;

	protected AzureFileSystem fileSystem;

	protected String basePath;

	/**
	 * basePath plus the locator path, joined without a separator; this is the path that listings
	 * read.
	 */
	protected String realPath;

	public AzureUFLDirectory(UFL ufl, String basePath, FileBean fileBean,
			AzureFileSystem fileSystem, String currentUser) {
		// The true flag marks this object as a directory to the base class.
		super(ufl, true, currentUser);

		// Null arguments fail here with a NullPointerException from Validate instead of later,
		// during listing.
		Validate.notNull(basePath, "basePath is null!");
		Validate.notNull(fileBean, "fileBean is null!");
		Validate.notNull(fileSystem, "fileSystem is null!");
		this.fileBean = fileBean;
		this.fileSystem = fileSystem;
		this.basePath = basePath;
		this.realPath = String.format("%s%s", basePath, ufl.getPath());
	}

	@Override
	protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
			throws IOException {
		// Lists this directory's own real path, whereas the broker lists its baseDir.
		List<FileBean> fileList = getFileBeans(pattern);

		List<UniformFile> files = new LinkedList<>();
		for (FileBean fb : fileList) {
			// Entries ending in conceal.gardavan are skipped, as in the broker's listings.
			if (fb.getFullPath().endsWith("conceal.gardavan") == true) {
				continue;
			}
			String filePath = fb.getFullPath();
			// Directories are kept unless FileType.FILE is requested, and files are kept unless
			// FileType.DIRECTORY is requested.
			if (fb.isDirectory() == true && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(filePath,
						this.basePath);
				// Each child is addressed by this locator's broker url plus the child's path
				// relative to basePath, so it resolves against the same base as this directory.
				UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
						relativePath));
				UniformFile file = new AzureUFLDirectory(ufl, basePath, fb,
						this.fileSystem, this.currentUser);
				files.add(file);
			} else {
				if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
					String relativePath = UFLHelper.extractRelativePath(
							filePath, this.basePath);
					UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
							relativePath));
					UniformFile file = new AzureUFLFile(ufl, basePath, fb,
							fileSystem, this.currentUser);
					files.add(file);
				}
			}
		}

		return files;
	}

	private List<FileBean> getFileBeans(String pattern) throws IOException {
		List<FileBean> fileList;
		// A null pattern lists every entry.
		if (pattern == null) {
			fileList = this.fileSystem.list(this.realPath);
		} else {
			fileList = this.fileSystem.list(this.realPath, pattern);
		}
		return fileList;
	}

	@Override
	protected List<UFL> innerList(FileType fileType, String pattern)
			throws IOException {
		// Filters the same way as innerListFiles but returns bare locators.
		List<FileBean> fileList = getFileBeans(pattern);

		List<UFL> files = new LinkedList<>();
		for (FileBean fb : fileList) {
			if (fb.getFullPath().endsWith("conceal.gardavan") == true) {
				continue;
			}
			String filePath = fb.getFullPath();
			if (fb.isDirectory() == true && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(filePath,
						this.basePath);
				UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
						relativePath));
				files.add(ufl);
			} else {
				if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
					String relativePath = UFLHelper.extractRelativePath(
							filePath, this.basePath);
					UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(),
							relativePath));
					files.add(ufl);
				}
			}
		}

		return files;
	}

	@Override
	protected InputStream innerGetInputStream() throws IOException {
		// A directory has no content, so reading, opening for output and writing all throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("");
	}

	@Override
	protected OutputStream innerGetOutputStream(boolean append)
			throws IOException {
		throw new UnsupportedOperationException("");
	}

	@Override
	protected void innerWrite(InputStream inputStream, boolean append)
			throws IOException {
		throw new UnsupportedOperationException("");
	}

	@Override
	public long getLastModifiedTime() throws IOException {
		// Read from the FileBean given at construction, without querying the file system.
		return this.fileBean.getLastModifiedTime();
	}

	@Override
	public long getSize() throws IOException {
		// Directories always report size 0; owner and group are null and permissions are fixed at
		// rw-.
		return 0L;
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
}
