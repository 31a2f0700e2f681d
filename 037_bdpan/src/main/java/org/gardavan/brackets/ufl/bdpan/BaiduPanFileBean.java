/*
 * File record for the pan, built empty, from a path alone, or from a JSON object. It adds id, name
 * and category to the inherited path, size, time and directory fields.
 */
package org.gardavan.brackets.ufl.bdpan;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.FileBean;

public class BaiduPanFileBean extends FileBean {

	protected String id;
	protected String name;
	protected String category;

	public BaiduPanFileBean() {
		super();
	}

	/**
	 * Only the path is set; id, name and category stay null.
	 */
	public BaiduPanFileBean(String fullPath) {
		Validate.notEmpty(fullPath, "fullPath is empty!");
		this.fullPath = fullPath;
	}

	/**
	 * Every key read here must be present, because a missing one makes get(...) return null and
	 * then throws NullPointerException.
	 */
	public BaiduPanFileBean(JsonObject jo) {
		this.id = jo.get("fs_id").getAsString();
		this.fullPath = jo.get("path").getAsString();
		this.name = jo.get("server_filename").getAsString();
		this.size = jo.get("size").getAsLong();
		// Scaled by 1000 to milliseconds, so 1700000000 is stored as 1700000000000.
		this.lastModifiedTime = jo.get("server_mtime").getAsLong() * 1000;
		// Only the value 1 marks a directory; 0 or any other number means a file.
		this.directory = jo.get("isdir").getAsInt() == 1;
		this.category = jo.get("category").getAsString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
