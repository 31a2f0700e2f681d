/*
 * Maps slash paths onto Azure Blob storage, where the first segment is the container and the rest
 * is the blob name, and implements the program's file-system operations on top of that. The
 * constructor reads the credentials and the endpoint from the connectionSettings group; open must
 * run before any other call, because every operation goes through the blobServiceClient it builds,
 * and close drops that client. Directories have no object of their own: a path counts as a
 * directory if it is a container or any blob lies under "path/", and mkDirs makes one visible by
 * writing the empty CONCEAL_FILE blob inside it.
 */
package org.gardavan.brackets.ufl.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;

/**
 * Azure Blob存储文件系统: 路径为"/容器/blob名", 目录以占位blob "目录/conceal.gardavan" 表示
 */
public class AzureFileSystem implements FileSystem {

	public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

	public static final String AZURE_ENDPOINT = "endpoint";

	public static final String CONCEAL_FILE = "conceal.gardavan";

	/**
	 * accountName: 存储账户, propRefreshSeckey: 账户密钥
	 */
	protected OAuth2AuthSettings connectionSettings;

	protected String endpoint;

	/**
	 * Built lazily by open; null before that and again after close.
	 */
	protected BlobServiceClient blobServiceClient;

	public AzureFileSystem(List<Parameterization> propParams,
			AuthSettingsService authSettingsService) {
		for (Parameterization parameterization : propParams) {
			// Only the first parameter named connectionSettings is used; if none matches,
			// connectionSettings and endpoint stay null.
			if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
				GroupParameter connSettings = (GroupParameter) parameterization;
				connectionSettings = (OAuth2AuthSettings) AuthSettingsServiceUtils
						.getAuthSettings(connSettings, authSettingsService);
				endpoint = connSettings.getParameterValue(AZURE_ENDPOINT,
						String.format("https://%s.%s", connectionSettings.getAccountName(),
								AzureUFLBroker.AZURE_DOMAIN));
				break;
			}
		}
	}

	@Override
	public synchronized void open() {
		// A second open reuses the existing client instead of building a new one.
		if (blobServiceClient != null) {
			return;
		}
		blobServiceClient = new BlobServiceClientBuilder().endpoint(endpoint)
				.credential(new StorageSharedKeyCredential(
						connectionSettings.getAccountName(),
						connectionSettings.getPropRefreshSeckey()))
				.buildClient();
	}

	@Override
	public synchronized void close() {
		blobServiceClient = null;
	}

	/**
	 * "/容器/目录/文件" -> {"容器", "目录/文件"}
	 */
	protected String[] parseContainerAndPath(String path) {
		// The split limit of 2 keeps later slashes in the blob name, and a trailing slash is
		// trimmed. For example, "/files/a/b/" gives {"files", "a/b"} and "/files" gives {"files",
		// ""}.
		String[] segs = StringUtils.removeStart(path, "/").split("/", 2);
		return new String[] { segs[0],
				segs.length > 1 ? StringUtils.removeEnd(segs[1], "/") : "" };
	}

	protected BlobContainerClient getContainer(String container) {
		return blobServiceClient.getBlobContainerClient(container);
	}

	@Override
	public boolean exists(String path) {
		try {
			getFileAttribute(path);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	@Override
	public FileBean getFileAttribute(String path) throws FileNotFoundException {
		String[] containerAndPath = parseContainerAndPath(path);
		BlobContainerClient container = getContainer(containerAndPath[0]);
		// An empty blob part means the path names the container itself, which is reported as a
		// directory with size and time 0.
		if (containerAndPath[1].isEmpty()) {
			if (container.exists()) {
				return new FileBean(path, true, 0, 0);
			}
		} else {
			BlobClient blob = container.getBlobClient(containerAndPath[1]);
			if (blob.exists()) {
				BlobProperties properties = blob.getProperties();
				return new FileBean(path, false, properties.getBlobSize(),
						properties.getLastModified().toInstant().toEpochMilli());
			}
			// When no blob has this exact name, one result under "name/" is enough to prove that
			// something lies beneath it, so the path is a virtual directory.
			ListBlobsOptions options = new ListBlobsOptions()
					.setPrefix(containerAndPath[1] + "/").setMaxResultsPerPage(1);
			if (container.listBlobs(options, null).iterator().hasNext()) {
				return new FileBean(path, true, 0, 0);
			}
		}
		// Reached when the container is missing, or when neither the blob nor any blob under it
		// exists.
		throw new FileNotFoundException(path);
	}

	@Override
	public boolean isDirectory(String path) throws IOException {
		return getFileAttribute(path).isDirectory();
	}

	@Override
	public void mkDirs(String path) {
		String[] containerAndPath = parseContainerAndPath(path);
		// For "/files/a/b" this uploads the empty blob "a/b/conceal.gardavan", overwriting one
		// that already exists. Parent levels need no marker, because any blob under a prefix
		// already makes getFileAttribute report that prefix as a directory.
		getContainer(containerAndPath[0])
				.getBlobClient(containerAndPath[1] + "/" + CONCEAL_FILE)
				.upload(new ByteArrayInputStream(new byte[0]), 0, true);
	}

	public void writeFile(String path, InputStream inputStream, long length)
			throws IOException {
		// The whole stream is buffered in memory first, so the upload size is the number of bytes
		// actually read.
		byte[] data = IOUtils.toByteArray(inputStream);
		String[] containerAndPath = parseContainerAndPath(path);
		getContainer(containerAndPath[0]).getBlobClient(containerAndPath[1])
				.upload(new ByteArrayInputStream(data), data.length, true);
	}

	public InputStream getInputStream(String path) {
		String[] containerAndPath = parseContainerAndPath(path);
		// The whole blob is downloaded into memory, so the returned stream holds no connection to
		// the store.
		return new ByteArrayInputStream(getContainer(containerAndPath[0])
				.getBlobClient(containerAndPath[1]).downloadContent().toBytes());
	}

	@Override
	public void delete(String path, boolean recursive) {
		String[] containerAndPath = parseContainerAndPath(path);
		BlobContainerClient container = getContainer(containerAndPath[0]);
		// A path that names an existing blob is a file and is deleted alone; anything else is
		// handled as a directory.
		if (!containerAndPath[1].isEmpty()
				&& container.getBlobClient(containerAndPath[1]).exists()) {
			container.getBlobClient(containerAndPath[1]).delete();
			return;
		}
		// A null prefix, used for a container path, lists every blob in the container.
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(
				containerAndPath[1].isEmpty() ? null : containerAndPath[1] + "/");
		// Without recursive, the only blob allowed under the directory is its own marker. Any
		// other blob, including a subdirectory's marker, raises IllegalStateException before
		// anything is deleted.
		if (!recursive) {
			String conceal = (containerAndPath[1].isEmpty() ? "" : containerAndPath[1] + "/")
					+ CONCEAL_FILE;
			for (BlobItem item : container.listBlobs(options, null)) {
				if (!item.getName().equals(conceal)) {
					throw new IllegalStateException("Directory not empty: " + path);
				}
			}
		}
		// Deletes every blob under the prefix, the marker included, which also makes the directory
		// vanish; the container itself is kept.
		for (BlobItem item : container.listBlobs(options, null)) {
			container.getBlobClient(item.getName()).delete();
		}
	}

	@Override
	public List<FileBean> list(String path) {
		return list(path, null);
	}

	@Override
	public List<FileBean> list(String path, String pattern) {
		String[] containerAndPath = parseContainerAndPath(path);
		// For example, "/files/a" gives the prefix "a/", and the pattern is matched against the
		// child name after that prefix.
		String prefix = containerAndPath[1].isEmpty() ? "" : containerAndPath[1] + "/";
		Pattern patt = pattern == null ? null : Pattern.compile(pattern);
		List<FileBean> fileBeans = new LinkedList<>();
		ListBlobsOptions options = new ListBlobsOptions()
				.setPrefix(prefix.isEmpty() ? null : prefix);
		// Listing by hierarchy with "/" returns only direct children: each blob under the prefix,
		// plus one prefix entry per subdirectory, whose name ends in "/" and is trimmed just
		// below.
		for (BlobItem item : getContainer(containerAndPath[0])
				.listBlobsByHierarchy("/", options, null)) {
			String name = StringUtils.removeEnd(item.getName(), "/");
			// find matches anywhere in the child name, so the pattern "txt" keeps "hello.txt".
			if (patt != null && !patt.matcher(name.substring(prefix.length())).find()) {
				continue;
			}
			// Rebuilds the absolute path from the container and the full blob name, for example
			// "/files/a/b".
			String fullPath = String.format("/%s/%s", containerAndPath[0], name);
			// isPrefix is a Boolean that can be null, hence the equals check rather than unboxing.
			if (Boolean.TRUE.equals(item.isPrefix())) {
				fileBeans.add(new FileBean(fullPath, true, 0, 0));
			} else {
				fileBeans.add(new FileBean(fullPath, false,
						item.getProperties().getContentLength(), item.getProperties()
								.getLastModified().toInstant().toEpochMilli()));
			}
		}
		return fileBeans;
	}

	public String getCurrentUser() {
		return connectionSettings.getAccountName();
	}
}
