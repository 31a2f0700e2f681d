/*
 * Maps uniform file locators onto an Azure-backed file system. Each operation prefixes the
 * locator's path with baseDir and hands the work to the shared AzureFileSystem, wrapping results
 * in AzureUFLFile or AzureUFLDirectory objects. initialize must run before any other operation,
 * because it creates the file system and the broker URI, and destroy closes it again. Listing
 * reads FileBeans under baseDir, drops entries ending in conceal.gardavan, filters them by
 * FileType and rebuilds each locator from url plus its relative path. Rename, copy and move work
 * on single files only, streaming the source into a newly created target.
 */
package org.gardavan.brackets.ufl.azure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * 基于Azure的统一文件定位器实现
 */
public class AzureUFLBroker extends AbstractUniformFileBroker {

	/**
	 * Scheme that initialize puts at the front of the broker URI.
	 */
	public static final String FS_TYPE = "azure";

	/**
	 * Host suffix that initialize appends after the current user in the broker URI.
	 */
	public static final String AZURE_DOMAIN = "blob.core.windows.net";

	/**
	 * Created by initialize and null until then; every inner operation, and every AzureUFLFile or
	 * AzureUFLDirectory this broker builds, shares this instance.
	 */
	protected AzureFileSystem fileSystem;

	/**
	 * Set only after the file system has been opened, so repeated initialize calls do nothing and
	 * destroy closes only a file system that was opened.
	 */
	protected boolean initialized = false;

	protected URI uri;

	public AzureUFLBroker(String url, String baseDir,
			List<Parameterization> propParams) {
		super(url, baseDir, propParams);
	}

	protected boolean innerExist(UFL ufl) {
		// Paths are joined by plain concatenation with no separator added, so baseDir "/data" and
		// path "/a.txt" give "/data/a.txt"; every method here uses the same join.
		String path = String.format("%s%s", baseDir, ufl.getPath());
		return fileSystem.exists(path);
	}

	protected boolean innerIsDirectory(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		return fileSystem.isDirectory(path);
	}

	protected void innerMkDirs(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		fileSystem.mkDirs(path);
	}

	protected UniformFile innerCreate(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		// Creates the object by writing an empty stream with length 0, then reads its attributes
		// back so the returned AzureUFLFile carries the stored metadata.
		fileSystem.writeFile(path, new ByteArrayInputStream("".getBytes()), 0L);
		FileBean fileBean = fileSystem.getFileAttribute(path);
		return new AzureUFLFile(ufl, baseDir, fileBean, fileSystem,
				fileSystem.getCurrentUser());
	}

	protected UniformFile innerOpen(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		FileBean fileBean = fileSystem.getFileAttribute(path);
		// The stored attributes, not the locator, decide whether a directory or a file wrapper is
		// returned.
		if (fileBean.isDirectory()) {
			return new AzureUFLDirectory(ufl, baseDir, fileBean, fileSystem,
					fileSystem.getCurrentUser());
		} else {
			return new AzureUFLFile(ufl, baseDir, fileBean, fileSystem,
					fileSystem.getCurrentUser());
		}
	}

	protected boolean innerDelete(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		// Deletes recursively because of the true flag, and reports true whenever the call returns
		// without throwing.
		fileSystem.delete(path, true);
		return true;
	}

	@Override
	protected List<UFL> innerList(FileType fileType, String pattern)
			throws IOException {
		List<FileBean> fileList = getFileBeans(pattern);

		List<UFL> files = new LinkedList<>();
		for (FileBean fb : fileList) {
			// Entries whose full path ends with conceal.gardavan never appear in listings.
			if (fb.getFullPath().endsWith("conceal.gardavan") == true) {
				continue;
			}
			String filePath = fb.getFullPath();
			// Directories are kept unless only files are requested; the else branch keeps
			// non-directories unless only directories are requested, so any other FileType keeps
			// both.
			if (fb.isDirectory() == true && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(filePath,
						baseDir);
				// The locator is the broker url followed by the path relative to baseDir, which
				// mirrors the baseDir-plus-path join used for lookups.
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				files.add(ufl);
			} else {
				if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
					String relativePath = UFLHelper.extractRelativePath(
							filePath, baseDir);
					UFL ufl = new UFL(String.format("%s%s", url, relativePath));
					files.add(ufl);
				}
			}
		}
		return files;
	}

	private List<FileBean> getFileBeans(String pattern) throws IOException {
		List<FileBean> fileList;
		if (pattern == null) {
			// An empty baseDir lists the root "/"; a null pattern lists without filtering.
			fileList = fileSystem.list(baseDir.isEmpty() ? "/" : baseDir);
		} else {
			fileList = fileSystem.list(baseDir.isEmpty() ? "/" : baseDir,
					pattern);
		}
		return fileList;
	}

	@Override
	protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
			throws IOException {
		// Filters the same way as innerList, but wraps each kept entry with the FileBean it was
		// listed with instead of looking it up again.
		List<FileBean> fileList = getFileBeans(pattern);

		List<UniformFile> files = new LinkedList<>();
		for (FileBean fb : fileList) {
			String filePath = fb.getFullPath();
			if (fb.getFullPath().endsWith("conceal.gardavan") == true) {
				continue;
			}
			if (fb.isDirectory() == true && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(filePath,
						baseDir);
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				UniformFile file = new AzureUFLDirectory(ufl, baseDir, fb,
						fileSystem, fileSystem.getCurrentUser());
				files.add(file);
			} else {
				if (fileType != FileType.DIRECTORY && !fb.isDirectory()) {
					String relativePath = UFLHelper.extractRelativePath(
							filePath, baseDir);
					UFL ufl = new UFL(String.format("%s%s", url, relativePath));
					UniformFile file = new AzureUFLFile(ufl, baseDir, fb,
							fileSystem, fileSystem.getCurrentUser());
					files.add(file);
				}
			}
		}
		return files;
	}

	@Override
	public URI getURI() {
		// Null until initialize has built it.
		return uri;
	}

	@Override
	public void rename(UFL original, UFL target) throws IOException {
		String path = String.format("%s%s", baseDir, original.getPath());
		FileBean fileBean = fileSystem.getFileAttribute(path);
		// Only plain files can be renamed; a directory source fails before anything is written.
		if (fileBean.isDirectory() == true) {
			throw new BracketRuntimeException(String.format(
					"%s isDirectory", path));
		}

		AzureUFLFile azureUFLFile = new AzureUFLFile(original, baseDir,
				fileBean, fileSystem, fileSystem.getCurrentUser());
		// The source stream is opened before the target is created and then written without
		// append, and the original is deleted only after the write returns, so a failed write
		// leaves the source in place.
		InputStream inputStream = azureUFLFile.getInputStream();
		createFile(target);
		UniformFile uniformFile = openFile(target);
		uniformFile.write(inputStream, false);
		deleteFile(original);
	}

	@Override
	public void copy(UFL original, UFL target) throws IOException {
		String path = String.format("%s%s", baseDir, original.getPath());
		FileBean fileBean = fileSystem.getFileAttribute(path);
		if (fileBean.isDirectory() == true) {
			throw new BracketRuntimeException(String.format(
					"%s isDirectory", path));
		}

		AzureUFLFile azureUFLFile = new AzureUFLFile(original, baseDir,
				fileBean, fileSystem, fileSystem.getCurrentUser());
		InputStream inputStream = azureUFLFile.getInputStream();
		createFile(target);
		UniformFile uniformFile = openFile(target);
		uniformFile.write(inputStream, false);
	}

	@Override
	public void move(UFL original, UFL target) throws IOException {
		// Follows the same steps as rename: copies the single file's bytes, then deletes the
		// original.
		String path = String.format("%s%s", baseDir, original.getPath());
		FileBean fileBean = fileSystem.getFileAttribute(path);
		if (fileBean.isDirectory() == true) {
			throw new BracketRuntimeException(String.format(
					"%s isDirectory", path));
		}

		AzureUFLFile azureUFLFile = new AzureUFLFile(original, baseDir,
				fileBean, fileSystem, fileSystem.getCurrentUser());
		InputStream inputStream = azureUFLFile.getInputStream();
		createFile(target);
		UniformFile uniformFile = openFile(target);
		uniformFile.write(inputStream, false);
		deleteFile(original);
	}

	@Override
	public void initialize(AuthSettingsService authSettingsService) {
		if (initialized == false) {
			try {
				fileSystem = new AzureFileSystem(propParams, authSettingsService);
				uri = new URI(String.format("%s://%s.%s",
						AzureUFLBroker.FS_TYPE, fileSystem.getCurrentUser(),
						AZURE_DOMAIN));
			} catch (URISyntaxException e) {
				// initialized stays false on this path, so a later call tries again.
				throw new IllegalArgumentException("realurl is invalid!", e);
			}
			// Opened only once the URI is valid; the flag is set last, so a failure here also
			// leaves the broker uninitialized.
			fileSystem.open();
			initialized = true;
		}
	}

	@Override
	public void destroy() throws IOException {
		if (initialized == true) {
			// The flag is cleared before close, so even if close throws, the broker counts as
			// destroyed and initialize can rebuild it.
			initialized = false;
			fileSystem.close();
		}
	}

}
