/*
 * File-system sources: extends the common source contract with directory creation, uploads, file
 * reads, downloads, deletes, renames, copies, moves and per-source config records. Most file calls
 * address a file by source id plus a dagDefinition path string, and data passes in and out as
 * InputStream.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.gardavan.brackets.domain.BracketSourceConfig;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UniformFile;
import org.springframework.web.multipart.MultipartFile;

public interface FileSystemSourceService extends BracketSourceService
{
	void createDirectory(String sourceId, String path) throws IOException;

	void upload(String sourceId, MultipartFile file) throws IOException;

	BracketSourceConfig getConfig(String id);

	BracketSourceConfig deleteConfig(String id);

	List<BracketSourceConfig> list(String id);

	public void createFile(String sql, String filePath)
			throws IOException;

	/**
	 * Reads part of a file: offset is passed as a String and blockSize as a long, and the result
	 * is an open InputStream that the caller must close.
	 */
	InputStream openFile(String sql, String fileName,
			String offset, long blockSize) throws IOException;

	boolean deleteFile(String sourceId, String name) throws IOException;

	/**
	 * Lists files under the dagDefinition path, filtered by the given FileType.
	 */
	List<UniformFile> list(String id, String dagDefinition, FileType fileType) throws IOException;

	/**
	 * Stream-based upload with an explicit file name and a watermark flag; unlike the
	 * MultipartFile upload, it can also throw BracketException.
	 */
	void upload(String id, String dagDefinition, String filename, boolean watermark,
			InputStream inputStream) throws IOException, BracketException;

	InputStream download(String id, String dagDefinition) throws IOException;

	void rename(String id, String dagDefinition, String newName) throws IOException;

	void copy(String id, String dagDefinition, String newPath) throws IOException;

	void move(String id, String dagDefinition, String newPath) throws IOException;
}
