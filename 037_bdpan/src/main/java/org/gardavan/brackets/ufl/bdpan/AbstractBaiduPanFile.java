/*
 * Base for entries of the pan file system. At construction it copies the id, full path, size and
 * modification time from a BaiduPanFileBean and then serves them through the uniform-file getters.
 * Group and permissions are fixed strings. The owner stays null until setOwner is called, and the
 * setters let callers update the cached size and time.
 */
package org.gardavan.brackets.ufl.bdpan;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.UFL;

public abstract class AbstractBaiduPanFile extends AbstractUniformFile {

	protected String fileId;
	protected String fullPath;
	protected long lastModifiedTime;
	protected long size;
	protected String owner;

	protected BaiduPanFileSystem fileSystem;

	public AbstractBaiduPanFile(UFL ufl, BaiduPanFileBean baiduPanFileBean, boolean isDir,
			BaiduPanFileSystem fileSystem) {
		// Java requires the super call to come first, so the null checks follow it. A null bean or
		// file system then fails with an exception before any field is copied.
		super(ufl, isDir, null);
		Validate.notNull(baiduPanFileBean, "baiduPanFileBean is null!");
		Validate.notNull(fileSystem, "fileSystem is null!");
		this.fileId = baiduPanFileBean.getId();
		this.fullPath = baiduPanFileBean.getFullPath();
		this.size = baiduPanFileBean.getSize();
		// Whatever unit the bean holds is kept as is; beans built from JSON already hold the value
		// scaled by 1000.
		this.lastModifiedTime = baiduPanFileBean.getLastModifiedTime();
		this.fileSystem = fileSystem;
	}

	public String getFileId() {
		return fileId;
	}

	@Override
	public long getLastModifiedTime() throws IOException {
		return lastModifiedTime;
	}

	@Override
	public long getSize() throws IOException {
		return size;
	}

	@Override
	public String getOwner() throws IOException {
		// The owner is not taken from the bean, so this returns null unless setOwner has run.
		return owner;
	}

	@Override
	public String getGroup() throws IOException {
		return "N/A";
	}

	@Override
	public String getPermissions() throws IOException {
		return "rw-";
	}
	
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
}
