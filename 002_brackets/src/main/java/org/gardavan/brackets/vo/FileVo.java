/*
 * Lists the attributes of one file entry: name, path, type, size, last change time, owner, group
 * and permissions.
 */
package org.gardavan.brackets.vo;

import java.util.Date;
import java.util.List;

import org.gardavan.brackets.ufl.FileType;

/**
 * Unlike the DTOs, this class does not implement Serializable, and its fields have no defaults
 * beyond Java's own.
 */
public class FileVo {

	private String name;

	private String path;

	private FileType fileType;

	/**
	 * Primitive long, so an unset size reads as 0.
	 */
	private long size;

	/**
	 * The same mutable Date object is stored and returned, so changing it changes this entry.
	 */
	private Date lastModifiedTime;

	private String owner;

	private String group;

	/**
	 * Null until set.
	 */
	private List<String> permission;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public List<String> getPermission() {
		return permission;
	}

	public void setPermission(List<String> permission) {
		this.permission = permission;
	}
}
