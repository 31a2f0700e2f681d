/*
 * Maps UFLs onto paths in a Baidu Pan file system by prefixing the configured base directory to
 * each UFL path, and wraps the file beans that come back as BaiduPanUFLFile or
 * BaiduPanUFLDirectory objects. initialize creates and opens the BaiduPanFileSystem, and destroy
 * closes it. Every inner operation uses that field, so each is usable only between those two
 * calls. Listings go the other way, turning each bean's full path back into a UFL under the broker
 * url.
 */
package org.gardavan.brackets.ufl.bdpan;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Baidu Pan file broker
 *
 */
public class BaiduPanUFLBroker extends AbstractUniformFileBroker {

	public static final String FS_TYPE = "bdpan";

	/**
	 * The scheme is always bdpan and the host always pan.baidu.com; only baseDir varies.
	 */
	protected URI uri;

	protected BaiduPanFileSystem baiduPanFileSystem;

	/**
	 * This flag makes initialize and destroy idempotent. After destroy, the broker can be
	 * initialised again with a new file system.
	 */
	protected boolean initialized = false;

	public BaiduPanUFLBroker(String url, String baseDir, List<Parameterization> propParams) {
		super(url, baseDir, propParams);
		try {
			this.uri = new URI(String.format("%s://%s/%s", FS_TYPE, "pan.baidu.com", this.baseDir));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("realurl is invalid!", e);
		}
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public void initialize(AuthSettingsService authSettingsService) throws IOException {
		if (!initialized) {
			// The file system is opened before initialized is set. If open throws, the flag stays
			// false, and the next initialize builds a new instance.
			baiduPanFileSystem = new BaiduPanFileSystem(propParams, authSettingsService);
			baiduPanFileSystem.open();
			initialized = true;
		}
	}

	@Override
	public void destroy() throws IOException {
		if (initialized) {
			baiduPanFileSystem.close();
			initialized = false;
		}
	}

	@Override
	public UniformFile openFile(UFL ufl) throws IOException {
		// openFile calls validateUFL and then goes straight to innerOpen.
		validateUFL(ufl);
		return innerOpen(ufl);
	}

	@Override
	protected void innerMkDirs(UFL ufl) throws IOException {	
		// A path of length 0 or 1, such as "/", stands for the base directory itself and is not
		// created. A path such as "/a/b" becomes baseDir + "/a/b".
		if (ufl.getPath().length() > 1) {
			String path = String.format("%s%s", baseDir, ufl.getPath());
			baiduPanFileSystem.mkDirs(path);
		}
	}

	@Override
	protected boolean innerExist(UFL ufl) throws IOException {
		// All paths here are built by plain concatenation with no separator added: baseDir "/root"
		// and UFL path "/x.txt" give "/root/x.txt".
		String path = String.format("%s%s", baseDir, ufl.getPath());
		return baiduPanFileSystem.exists(path);
	}

	@Override
	protected boolean innerIsDirectory(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());
		return baiduPanFileSystem.isDirectory(path);
	}

	@Override
	protected UniformFile innerCreate(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());

		// innerCreate makes no file-system call; it only builds a bean from the path.
		BaiduPanFileBean baiduPanFileBean = new BaiduPanFileBean(path);
		return new BaiduPanUFLFile(ufl, baiduPanFileBean, baiduPanFileSystem);
	}

	@Override
	protected UniformFile innerOpen(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());

		BaiduPanFileBean baiduPanFileBean = baiduPanFileSystem.getFileBean(path);
		// A null bean means the file system reported no entry. The path is then wrapped as a file
		// with a new bean, so opening a missing path does not throw and yields a file object.
		if (baiduPanFileBean == null) {
			baiduPanFileBean = new BaiduPanFileBean(path);
			return new BaiduPanUFLFile(ufl, baiduPanFileBean, baiduPanFileSystem);
		}
		if (baiduPanFileBean.isDirectory()) {
			return new BaiduPanUFLDirectory(ufl, baseDir, baiduPanFileBean, baiduPanFileSystem);
		} else {
			return new BaiduPanUFLFile(ufl, baiduPanFileBean, baiduPanFileSystem);
		}
	}

	@Override
	protected boolean innerDelete(UFL ufl) throws IOException {
		String path = String.format("%s%s", baseDir, ufl.getPath());

		// delete is called with true as its second argument. This method returns true whenever
		// that call completes without throwing.
		baiduPanFileSystem.delete(path, true);
		return true;
	}

	@Override
	protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
		List<UniformFile> uniformFiles = new LinkedList<UniformFile>();
		List<FileBean> fileBeans = null;
		if (pattern != null) {
			// An empty baseDir is replaced by "/", so the pan root is listed rather than an empty
			// path. A null pattern selects the unfiltered listing.
			fileBeans = baiduPanFileSystem.list(baseDir.isEmpty()? "/": baseDir, pattern);
		} else {
			fileBeans = baiduPanFileSystem.list(baseDir.isEmpty()? "/":baseDir);
		}
		for (FileBean fileBean : fileBeans) {
			// FileType.FILE drops directories, FileType.DIRECTORY drops files, and any other type
			// keeps both. Each UFL is built from url plus the bean's full path made relative to
			// baseDir.
			if (fileBean.isDirectory() && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), baseDir);
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				uniformFiles.add(
						new BaiduPanUFLDirectory(ufl, baseDir,(BaiduPanFileBean)fileBean, baiduPanFileSystem));
			} else if (fileType != FileType.DIRECTORY && !fileBean.isDirectory()) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), baseDir);
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				uniformFiles.add(new BaiduPanUFLFile(ufl, (BaiduPanFileBean) fileBean, baiduPanFileSystem));
			}
		}
		return uniformFiles;
	}
	@Override
	public void rename(UFL original, UFL target) throws IOException {
		// Both UFLs are resolved against this broker's baseDir; only their paths are used, not
		// their broker urls.
		String originalPath = String.format("%s%s", baseDir, original.getPath());
		String targetPath = String.format("%s%s", baseDir, target.getPath());

		baiduPanFileSystem.rename(originalPath, targetPath);

	}

	@Override
	public void copy(UFL original, UFL target) throws IOException {
		String originalPath = String.format("%s%s", baseDir, original.getPath());
		String targetPath = String.format("%s%s", baseDir, target.getPath());

		baiduPanFileSystem.copy(originalPath, targetPath);

	}

	@Override
	public void move(UFL original, UFL target) throws IOException {
		String originalPath = String.format("%s%s", baseDir, original.getPath());
		String targetPath = String.format("%s%s", baseDir, target.getPath());

		baiduPanFileSystem.move(originalPath, targetPath);
	}

	/**
	 * This uses the same listing and type filter as innerListFiles, but returns only the UFLs,
	 * without building file objects or casting the beans.
	 */
	protected List<UFL> innerList(FileType fileType, String pattern) throws IOException {
		List<UFL> ufls = new LinkedList<UFL>();
		List<FileBean> fileBeans = null;
		if (pattern != null) {
			fileBeans = baiduPanFileSystem.list(baseDir.isEmpty()? "/":baseDir, pattern);
		} else {
			fileBeans = baiduPanFileSystem.list(baseDir.isEmpty()? "/":baseDir); 
		}
		for (FileBean fileBean : fileBeans) {
			if (fileBean.isDirectory() && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), baseDir);
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				ufls.add(ufl);
			} else if (fileType != FileType.DIRECTORY && !fileBean.isDirectory()) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), baseDir);
				UFL ufl = new UFL(String.format("%s%s", url, relativePath));
				ufls.add(ufl);
			} 
		}
		return ufls;
	}

}
