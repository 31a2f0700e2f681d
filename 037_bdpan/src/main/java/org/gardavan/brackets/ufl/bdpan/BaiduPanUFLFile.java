/*
 * Represents one Baidu Pan entry, passing false to the base constructor and handing reads, writes
 * and streams to the shared file system object by full path; both listing methods return null.
 */
package org.gardavan.brackets.ufl.bdpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;

public class BaiduPanUFLFile extends AbstractBaiduPanFile {

	private static final long serialVersionUID = 1L;

	public BaiduPanUFLFile(UFL ufl, BaiduPanFileBean baiduPanFileBean, BaiduPanFileSystem fileSystem) {
		super(ufl, baiduPanFileBean, false, fileSystem);
	}

	@Override
	protected List<UniformFile> innerListFiles(FileType fileType, String pattern) {
		return null;
	}
	
	@Override
	protected List<UFL> innerList(FileType fileType, String pattern) {
		return null;
	}

	protected synchronized InputStream innerGetInputStream() throws IOException {
		// Downloading needs the inherited fileId; without it the call throws IllegalStateException
		// before any stream is opened.
		if (fileId == null) {
			throw new IllegalStateException();
		}
		return fileSystem.openDownloadStream(fullPath);
	}

	@SuppressWarnings("deprecation")
	protected synchronized OutputStream innerGetOutputStream(boolean append) throws IOException {
		return fileSystem.openUploadStream(fullPath, append);
	}

	@Override
	protected void innerWrite(InputStream is, boolean append) throws IOException {
		// Append is rejected here, though the output-stream path passes it through, so writing
		// always replaces the whole file.
		if (append) {
			throw new UnsupportedOperationException("Unsupport append mode!");
		}
		fileSystem.writeFile(fullPath, is);
	}
}
