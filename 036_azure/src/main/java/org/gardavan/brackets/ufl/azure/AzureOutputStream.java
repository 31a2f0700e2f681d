/*
 * Collects all written bytes in memory and, on close(), uploads them to filePath in one writeFile
 * call with their exact length. Nothing reaches storage before then, and if the upload throws, the
 * buffer's own close is not reached.
 */
package org.gardavan.brackets.ufl.azure;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.io.VByteArrayOutputStream;

/**
 * 关闭时上传到Azure的输出流
 */
public class AzureOutputStream extends VByteArrayOutputStream {
	protected String filePath;
	protected AzureFileSystem fileSystem;

	public AzureOutputStream(String filePath, AzureFileSystem fileSystem)
			throws IOException {
		super();
		Validate.notEmpty(filePath, "filePath is empty!");
		Validate.notNull(fileSystem, "fileSystem is null!");
		this.filePath = filePath;
		this.fileSystem = fileSystem;
	}

	@Override
	public void close() throws IOException {
		byte[] data = toByteArray();
		fileSystem.writeFile(filePath, new ByteArrayInputStream(data),
				data.length);
		super.close();
	}
}
