/*
 * Represents a directory on the pan whose listings are resolved against the broker's base path. A
 * listing joins basePath with this directory's UFL path and asks the file system for the entries.
 * It then filters them by FileType and turns each one back into a UFL under the same broker url.
 * The resulting child directories and files share this object's file system.
 */
package org.gardavan.brackets.ufl.bdpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;

public class BaiduPanUFLDirectory extends AbstractBaiduPanFile {

	/**
	 * The broker's base directory is kept so that child paths can be made relative to it and child
	 * directories can list themselves.
	 */
	protected String basePath;

	@SuppressWarnings("deprecation")
	public BaiduPanUFLDirectory(UFL ufl, String basePath, BaiduPanFileBean baiduPanFileBean,
			BaiduPanFileSystem fileSystem) {
		super(ufl, baiduPanFileBean, true, fileSystem);
		// Validate.notNull throws NullPointerException on a null basePath, so a listing never
		// concatenates the text "null".
		Validate.notNull(basePath, "basePath is null!");
		this.basePath = basePath;
	}

	@Override
	protected void innerWrite(InputStream is, boolean append) throws IOException {
	}

	@Override
	protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
		List<UniformFile> uniformFiles = new LinkedList<UniformFile>();
		List<FileBean> fileBeans = null;
		if (pattern != null) {
			// No slash is inserted: basePath "/root" and UFL path "/docs" list "/root/docs".
			fileBeans = fileSystem.list(basePath + getUfl().getPath(), pattern);
		} else {
			fileBeans = fileSystem.list(basePath + getUfl().getPath());
		}
		for (FileBean fileBean : fileBeans) {
			if (fileBean.isDirectory() && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), basePath);
				// Child UFLs use getBrokerUrl plus the path relative to basePath, so each child is
				// addressed from the broker root, not relative to this directory.
				UFL ufl = new UFL(String.format("%s%s", getUfl().getBrokerUrl(), relativePath));
				uniformFiles.add(
						new BaiduPanUFLDirectory(ufl, basePath, (BaiduPanFileBean) fileBean, fileSystem));
			} else if (fileType != FileType.DIRECTORY && !fileBean.isDirectory()) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), basePath);
				UFL ufl = new UFL(String.format("%s%s", getUfl().getBrokerUrl(), relativePath));
				uniformFiles.add(new BaiduPanUFLFile(ufl, (BaiduPanFileBean) fileBean, fileSystem));
			}
		}
		return uniformFiles;
	}
	
	@Override
	protected List<UFL> innerList(FileType fileType, String pattern) throws IOException {
		// This mirrors innerListFiles but returns only the child UFLs, without building file
		// objects.
		List<UFL> ufls = new LinkedList<UFL>();
		List<FileBean> fileBeans = null;
		if (pattern != null) {
			fileBeans = fileSystem.list(basePath + getUfl().getPath(), pattern);
		} else {
			fileBeans = fileSystem.list(basePath + getUfl().getPath());
		}
		for (FileBean fileBean : fileBeans) {
			if (fileBean.isDirectory() && fileType != FileType.FILE) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), basePath);
				UFL ufl = new UFL(String.format("%s%s", getUfl().getBrokerUrl(), relativePath));
				ufls.add(ufl);
			} else if (fileType != FileType.DIRECTORY && !fileBean.isDirectory()) {
				String relativePath = UFLHelper.extractRelativePath(fileBean.getFullPath(), basePath);
				UFL ufl = new UFL(String.format("%s%s", getUfl().getBrokerUrl(), relativePath));
				ufls.add(ufl);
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
}
