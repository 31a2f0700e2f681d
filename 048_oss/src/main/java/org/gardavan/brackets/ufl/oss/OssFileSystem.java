/*
 * Maps slash-separated paths onto Aliyun OSS: the first segment names a bucket and the rest
 * becomes the object key, so "/bkt/a/b.txt" addresses key "a/b.txt" in bucket "bkt". The
 * constructor reads the connection settings and the endpoint URI; open() must then build the
 * shared OSS client before any other call, and close() discards it. Directories are not native:
 * they are zero-length objects whose key ends in "/" and whose user metadata has flag "d", while
 * written files carry flag "f" and their size in metadata. Listing rebuilds one directory level
 * from flat key listings.
 */
package org.gardavan.brackets.ufl.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSErrorCode;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssFileSystem implements FileSystem
{
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Name of the group parameter that holds the endpoint and auth settings; initialize looks for
	 * it.
	 */
	public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

	/**
	 * User-metadata keys and values stored on each object: flag marks file or directory, and size
	 * holds the length passed to writeFile.
	 */
	public static final String FILE_FLAG = "flag";
	public static final String FILE_SIZE = "size";
	public static final String FLAG_FILE = "f";
	public static final String FLAG_DIRECTORY = "d";

	/**
	 * Filled by initialize; it stays null if no parameter has the connectionSettings name, and
	 * then the constructor's endpoint read fails.
	 */
	protected OssConnectionSettings connectionSettings;
	protected URI uri;
	/**
	 * Shared client, built by open and cleared by close; every other operation uses it directly,
	 * so calls before open or after close meet a null client.
	 */
	protected OSS ossClient;

	public OssFileSystem(List<Parameterization> propParams,
			AuthSettingsService authSettingsService)
	{
		// Settings must be read first because the URI is built from their endpoint; a malformed
		// endpoint becomes IllegalArgumentException.
		initialize(propParams, authSettingsService);
		try
		{
			uri = new URI(String.format(connectionSettings.getEndpoint()));
		} catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Build uri failed!", e);
		}
	}

	protected void initialize(List<Parameterization> parameterizations,
			AuthSettingsService authSettingsService)
	{
		for (Parameterization parameterization : parameterizations)
		{
			// Only the first parameter with this name is used; the loop stops there.
			if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS))
			{
				GroupParameter connSettings = (GroupParameter) parameterization;
				connectionSettings = OssConfigurationUtils
						.readConnectionSettings(connSettings,
								authSettingsService);
				break;
			}
		}
	}

	@Override
	public synchronized void open() throws IOException
	{
		if (ossClient != null)
		{
			return;
		}
		// The refresh app key and secret key serve as the access key pair; the null check under
		// synchronization means concurrent callers build at most one client.
		ossClient = new OSSClientBuilder().build(uri.toString(),
				connectionSettings.getPropRefreshAppkey(),
				connectionSettings.getPropRefreshSeckey());
	}

	@Override
	public synchronized void close() throws IOException
	{
		if (ossClient == null)
		{
			return;
		}
		// Nulling after shutdown lets a later open build a fresh client.
		ossClient.shutdown();
		ossClient = null;
	}

	/**
	 * Splits a path into bucket and remainder, keeping the remainder's leading slash: "/bkt/a/b"
	 * gives ["bkt", "/a/b"], "bkt" gives ["bkt", ""], and "/" gives ["", ""]. The path must be
	 * non-empty since its first character is read, and at most one leading slash is skipped.
	 */
	protected String[] parseBucketAndPath(String path)
	{
		String[] segs = new String[2];
		int offset = 0;
		if (path.charAt(0) == '/')
		{
			offset = 1;
		}
		int index = path.indexOf('/', offset);
		if (index == -1)
		{
			segs[0] = path.substring(offset);
			segs[1] = "";
		} else
		{
			segs[0] = path.substring(offset, index);
			segs[1] = path.substring(index);
		}
		return segs;
	}

	@Override
	public boolean exists(String path) throws IOException
	{
		String[] bucketAndPath = parseBucketAndPath(path);
		// An empty bucket means the root above all buckets, which is reported as existing.
		if (bucketAndPath[0].isEmpty())
		{
			return true;
		}
		String objectName = "";
		// A remainder ending in "/" leaves objectName empty, so directory paths and bare buckets
		// are reported as existing without asking OSS.
		if (!bucketAndPath[1].endsWith("/"))
		{
			objectName = getObjectName(bucketAndPath[1]);
		}
		if (objectName.isEmpty())
		{
			return true;
		}
		return ossClient.doesObjectExist(bucketAndPath[0], objectName);
	}

	@Override
	public FileBean getFileAttribute(String path) throws IOException
	{
		Validate.notEmpty(path, "path is empty!");
		String[] bucketAndPath = parseBucketAndPath(path);
		// The root, and any path whose remainder ends in "/", is answered locally as a directory
		// with zero size and time; other paths fetch object metadata.
		if (bucketAndPath[0].isEmpty())
		{
			return new FileBean(path, true, 0, 0);
		}
		if (bucketAndPath[1].endsWith("/"))
		{
			return new FileBean(path, true, 0, 0);
		}
		try
		{
			ObjectMetadata metadata = ossClient.getObjectMetadata(
					bucketAndPath[0], getObjectName(bucketAndPath[1]));
			return buildFileBean(path, metadata);
		} catch (OSSException e)
		{
			// Both the plain "404" code and NoSuchKey become FileNotFoundException, so callers see
			// one kind of missing-object error; other OSS errors are rethrown.
			if (e.getErrorCode().equals("404")
					|| OSSErrorCode.NO_SUCH_KEY.equals(e.getErrorCode()))
			{
				throw new FileNotFoundException(e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Strips every leading slash, so "//a/b" becomes "a/b"; null or empty input is returned as is.
	 */
	protected String getObjectName(String path)
	{
		while (StringUtils.isNotEmpty(path) && path.indexOf('/') == 0)
		{
			path = path.substring(1);
		}
		return path;
	}

	protected FileBean buildFileBean(String path, ObjectMetadata metadata)
	{
		Map<String, String> userMetadata = metadata.getUserMetadata();
		// Objects without a flag, such as ones not written through writeFile, count as files.
		String flag = userMetadata.get(FILE_FLAG);
		if (flag == null)
		{
			flag = FLAG_FILE;
		}
		long size = 0;
		// The size stored by writeFile takes precedence over the content length; a non-numeric
		// value throws NumberFormatException.
		String s = userMetadata.get(FILE_SIZE);
		if (s != null)
		{
			size = Long.valueOf(s);
		} else
		{
			size = metadata.getContentLength();
		}
		long lastModifiedTime = metadata.getLastModified().getTime();
		return new FileBean(path, flag.equals(FLAG_DIRECTORY), size,
				lastModifiedTime);
	}

	@Override
	public boolean isDirectory(String path) throws IOException
	{
		// A missing object propagates FileNotFoundException from getFileAttribute rather than
		// returning false.
		FileBean fileBean = getFileAttribute(path);
		return fileBean.isDirectory();
	}

	@Override
	public void mkDirs(String path) throws IOException
	{
		Validate.notEmpty(path, "path is empty!");
		
		String[] bucketAndPath = parseBucketAndPath(path);
		// Bucket creation is refused; the path must name a bucket plus a key.
		if (bucketAndPath[0].isEmpty())
		{
			throw new IOException("Unsupport create brucket!");
		}
		// Only one marker object is written for the full path; parent prefixes get no markers of
		// their own.
		innerMkDirs(bucketAndPath[0], bucketAndPath[1]);
	}

	@Override
	public void rename(String originalPath, String targetPath)
	{
		// Done as copy then delete of a single key, so if the delete fails both objects remain;
		// prefixes are not handled.
		String[] originalBucketAndPath = parseBucketAndPath(originalPath);
		String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		ossClient.copyObject(originalBucketAndPath[0],
				getObjectName(originalBucketAndPath[1]), targetBucketAndPath[0],
				getObjectName(targetBucketAndPath[1]));
		ossClient.deleteObject(originalBucketAndPath[0],
				getObjectName(originalBucketAndPath[1]));
	}

	@Override
	public void copy(String originalPath, String targetPath)
	{
		String[] originalBucketAndPath = parseBucketAndPath(originalPath);
		String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		// Single-object copy; the source stays in place.
		ossClient.copyObject(originalBucketAndPath[0],
				getObjectName(originalBucketAndPath[1]), targetBucketAndPath[0],
				getObjectName(targetBucketAndPath[1]));
	}

	@Override
	public void move(String originalPath, String targetPath)
	{
		String[] originalBucketAndPath = parseBucketAndPath(originalPath);
		String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		// Same copy-then-delete sequence as rename.
		ossClient.copyObject(originalBucketAndPath[0],
				getObjectName(originalBucketAndPath[1]), targetBucketAndPath[0],
				getObjectName(targetBucketAndPath[1]));
		ossClient.deleteObject(originalBucketAndPath[0],
				getObjectName(originalBucketAndPath[1]));
	}

	protected void innerMkDirs(String bucket, String path)
	{
		// Normalizes to a key with no leading slash and one trailing slash: "/a/b" becomes "a/b/",
		// which is the marker form that exists, delete and list recognise.
		if (path.startsWith("/"))
		{
			path = path.substring(1);
		}
		if (!path.endsWith("/"))
		{
			path += "/";
		}
		ObjectMetadata objectMetadata = new ObjectMetadata();
		// The "d" flag is what buildFileBean reads to report a directory.
		objectMetadata.getUserMetadata().put(FILE_FLAG, FLAG_DIRECTORY);
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path,
				new ByteArrayInputStream("".getBytes()), objectMetadata);
		ossClient.putObject(putObjectRequest);
	}

	/**
	 * 在OSS上创建一个目录对象，并以用户元数据标记为目录。
	 * 
	 * 
	 * @param bucket
	 *            bucket名字
	 */
	protected void mkDir(String bucket, final String objectName)
	{
		// Unlike innerMkDirs, the key is used exactly as given, with no slash normalization.
		ByteArrayInputStream in = new ByteArrayInputStream(
				objectName.getBytes());
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.getUserMetadata().put(FILE_FLAG, FLAG_DIRECTORY);
		ossClient.putObject(bucket, objectName, in, objectMetadata);
	}

	@Override
	public void writeFile(String path, InputStream inputStream, long streamSize)
	{
		String[] bucketAndPath = parseBucketAndPath(path);
		String objectName = getObjectName(bucketAndPath[1]);
		// Both a bucket and a non-empty key are required, so root and bare-bucket paths are
		// rejected.
		if (bucketAndPath[0].isEmpty() || objectName.isEmpty())
		{
			throw new IllegalArgumentException(
					String.format("The path '%s' is invalid!", path));
		}
		if (objectName.startsWith("/"))
		{
			objectName = objectName.substring(1);
		}
		ObjectMetadata metadata = new ObjectMetadata();
		// The declared streamSize is recorded as user metadata and is later preferred over the
		// content length by buildFileBean.
		metadata.getUserMetadata().put(FILE_SIZE, String.valueOf(streamSize));
		metadata.getUserMetadata().put(FILE_FLAG, FLAG_FILE);
		ossClient.putObject(bucketAndPath[0], objectName, inputStream, metadata);
	}

	@Override
	public InputStream getInputStream(String path)
	{
		Validate.notEmpty(path, "path is empty!");
		String[] bucketAndPath = parseBucketAndPath(path);
		String objectName = getObjectName(bucketAndPath[1]);
		if (bucketAndPath[0].isEmpty() || objectName.isEmpty())
		{
			throw new IllegalArgumentException(
					String.format("The path '%s' is invalid!", path));
		}
		// The returned stream reads the object content; the caller owns it and should close it.
		OSSObject ossObject = ossClient.getObject(bucketAndPath[0],
				objectName);
		return ossObject.getObjectContent();
	}

	@Override
	public void delete(String path, boolean recursive) throws IOException
	{
		Validate.notEmpty(path, "path is empty!");
		String[] bucketAndPath = parseBucketAndPath(path);
		String objectName = getObjectName(bucketAndPath[1]);
		if (objectName.startsWith("/"))
		{
			objectName = objectName.substring(1);
		}
		if (bucketAndPath[0].isEmpty()
				|| StringUtils.isEmpty(objectName))
		{
			throw new IllegalArgumentException(
					String.format("The path '%s' is invalid!", path));
		}
		// A trailing slash on the given path selects deletion by key prefix; otherwise exactly one
		// key is deleted. Without recursive, a directory is refused when the first listing page
		// under the prefix holds more than one object. For "/bkt/d/" holding "d/" and "d/x", the
		// count 2 triggers the exception.
		if (path.endsWith("/"))
		{
			if (!recursive)
			{
				ObjectListing listing = ossClient.listObjects(bucketAndPath[0],
						objectName);
				if (listing.getObjectSummaries().size() > 1)
				{
					throw new IllegalArgumentException(
							String.format("Can't delete path %s", path));
				}
			}
			deleteAll(bucketAndPath[0], objectName, recursive);
		} else
		{
			ossClient.deleteObject(bucketAndPath[0], objectName);
		}
	}

	/**
	 * Deletes every object under the prefix page by page. Each listed page is removed in one batch
	 * request, and the page's next marker starts the following request until OSS reports no
	 * truncation. The recursive flag is not consulted here.
	 */
	protected void deleteAll(String bucketName, String prefix,
			boolean recursive) throws UnsupportedEncodingException
	{
		String nextMarker = null;
		ObjectListing objectListing = null;
		do
		{
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest(
					bucketName).withPrefix(prefix).withMarker(nextMarker);
			objectListing = ossClient.listObjects(listObjectsRequest);
			if (objectListing.getObjectSummaries().size() > 0)
			{
				List<String> keys = new ArrayList<String>();
				for (OSSObjectSummary s : objectListing.getObjectSummaries())
				{
					keys.add(s.getKey());
				}
				DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(
						bucketName).withKeys(keys).withEncodingType("url");
				DeleteObjectsResult deleteObjectsResult = ossClient
						.deleteObjects(deleteObjectsRequest);
				List<String> deletedObjects = deleteObjectsResult
						.getDeletedObjects();
				for (String obj : deletedObjects)
				{
					@SuppressWarnings("unused")
					String deleteObj = URLDecoder.decode(obj, "UTF-8");
				}
			}
			nextMarker = objectListing.getNextMarker();
		} while (objectListing.isTruncated());
	}

	/**
	 * Batch-deletes exactly the keys in one given listing page, with quiet mode off so the result
	 * reports deleted keys, and logs how many were removed.
	 */
	protected void deleteAll(String bucketName, ObjectListing listing)
	{
		ArrayList<String> keys = new ArrayList<String>();
		for (OSSObjectSummary objectSummary : listing
				.getObjectSummaries())
		{
			keys.add(objectSummary.getKey());
		}
		DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(
				bucketName).withKeys(keys).withQuiet(false);
		DeleteObjectsResult delObjRes = ossClient
				.deleteObjects(multiObjectDeleteRequest);
		int successfulDeletes = delObjRes.getDeletedObjects().size();
		logger.info(successfulDeletes + " objects successfully deleted.");
	}

	@Override
	public List<FileBean> list(String path) throws IOException
	{
		Validate.notEmpty(path, "path is empty!");

		// A trailing slash is forced so the key becomes a prefix ending in "/": "/bkt/a" lists
		// prefix "a/", which excludes keys such as "ab".
		if (!path.endsWith("/"))
		{
			path += "/";
		}
		String[] bucketAndPath = parseBucketAndPath(path);
		String objectName = getObjectName(bucketAndPath[1]);
		// The root lists buckets; a bare bucket is listed with no prefix.
		if (bucketAndPath[0].isEmpty())
		{
			List<Bucket> buckets = ossClient.listBuckets();
			return toFileBeans(buckets);
		} else
		{
			ObjectListing listing = null;
			if (objectName.isEmpty())
			{
				listing = listAllObjects(bucketAndPath[0], null);
			} else
			{
				listing = listAllObjects(bucketAndPath[0], objectName);
			}
			return toFileBeans(objectName, listing);
		}
	}

	/**
	 * Follows next markers until the listing is no longer truncated, appending each later page's
	 * summaries to the first listing object, which is returned holding all keys.
	 */
	private ObjectListing listAllObjects(String bucket, String prefix)
	{
		ObjectListing listing = ossClient.listObjects(
				new ListObjectsRequest(bucket).withPrefix(prefix));
		ObjectListing page = listing;
		while (page.isTruncated())
		{
			page = ossClient.listObjects(new ListObjectsRequest(bucket)
					.withPrefix(prefix).withMarker(page.getNextMarker()));
			for (OSSObjectSummary s : page.getObjectSummaries())
			{
				listing.addObjectSummary(s);
			}
		}
		return listing;
	}

	/**
	 * Each bucket becomes a directory entry "/name/" with zero size and time; entries built from
	 * object listings have no leading slash.
	 */
	protected List<FileBean> toFileBeans(List<Bucket> buckets)
	{
		List<FileBean> fileBeans = new LinkedList<FileBean>();
		for (Bucket bucket : buckets)
		{
			String path = String.format("/%s/", bucket.getName());
			FileBean fileBean = new FileBean(path, true, 0, 0);
			fileBeans.add(fileBean);
		}
		return fileBeans;
	}

	/**
	 * Reduces a flat key listing to the direct children of parentPath. d is the segment count of a
	 * child key: for parent "a/b/" the split gives two segments, so d is 3. Key "a/b/c.txt"
	 * becomes file "bkt/a/b/c.txt"; "a/b/c/d.txt" has four segments and is cut to directory
	 * "bkt/a/b/c" with size 0; "a/b/" has two and is skipped as the parent's own marker.
	 */
	public static List<FileBean> toFileBeans(String parentPath,
			ObjectListing listing)
	{
		List<FileBean> fileBeans = new LinkedList<FileBean>();
		Set<String> pathSet = new HashSet<String>();
		// With an empty parent, as at a bucket's top, d is 1 and only the first key segment is
		// kept.
		int d = 1;
		if (!parentPath.isEmpty())
		{
			d = parentPath.split("/").length + 1;
		}
		for (OSSObjectSummary objectSummary : listing.getObjectSummaries())
		{
			String[] segs = objectSummary.getKey().split("/");
			boolean directory = false;
			long size = objectSummary.getSize();
			if (segs.length > d)
			{
				directory = true;
				size = 0;
			} else if (segs.length < d)
			{
				continue;
			}
			// A key such as "a/b/c/" splits into three segments, but its trailing slash still
			// marks it as a directory.
			if (objectSummary.getKey().endsWith("/"))
			{
				directory = true;
			}
			String path = buildFilePath(objectSummary.getBucketName(), segs, d);
			// Many keys below the same child reduce to one path, so only the first of them yields
			// an entry.
			if (!pathSet.add(path))
			{
				continue;
			}
			FileBean fileBean = new FileBean(path, directory, size,
					objectSummary.getLastModified().getTime());
			fileBeans.add(fileBean);
		}
		return fileBeans;
	}

	/**
	 * Joins the bucket and the first length segments with slashes, with no leading slash: ("bkt",
	 * [a, b, c], 2) gives "bkt/a/b".
	 */
	protected static String buildFilePath(String bucket, String[] segs,
			int length)
	{
		StringBuilder sbud = new StringBuilder();
		sbud.append(bucket);
		for (int i = 0; i < length; i++)
		{
			sbud.append("/").append(segs[i]);
		}
		return sbud.toString();
	}

	@Override
	public List<FileBean> list(String path, String pattern) throws IOException
	{
		Validate.notEmpty(path, "path is empty!");

		if (!path.endsWith("/"))
		{
			path += "/";
		}
		String[] bucketAndPath = parseBucketAndPath(path);
		String objectName = getObjectName(bucketAndPath[1]);
		// At the root the pattern is not applied, and all buckets are returned.
		if (bucketAndPath[0].isEmpty())
		{
			List<Bucket> buckets = ossClient.listBuckets();
			return toFileBeans(buckets);
		} else
		{
			ObjectListing listing = null;
			if (objectName.isEmpty())
			{
				listing = listAllObjects(bucketAndPath[0], null);
			} else
			{
				listing = listAllObjects(bucketAndPath[0], objectName);
			}
			// An invalid pattern throws PatternSyntaxException.
			Pattern p = Pattern.compile(pattern);
			return toFileBeans(objectName, listing, p);
		}
	}

	/**
	 * Unlike the depth-based variant, every object under the prefix, at any depth, is returned as
	 * a file entry "bucket/key" when find hits anywhere in its key; parentPath is not used. For
	 * example "\.csv$" matches both "a/x.csv" and "a/b/y.csv".
	 */
	public static List<FileBean> toFileBeans(String parentPath,
			ObjectListing listing, Pattern pattern)
	{
		List<FileBean> fileBeans = new LinkedList<FileBean>();
		for (OSSObjectSummary objectSummary : listing.getObjectSummaries())
		{
			Matcher matcher = pattern.matcher(objectSummary.getKey());
			if (matcher.find())
			{
				long size = objectSummary.getSize();
				String path = String.format("%s/%s",
						objectSummary.getBucketName(), objectSummary.getKey());
				FileBean fileBean = new FileBean(path, false, size,
						objectSummary.getLastModified().getTime());
				fileBeans.add(fileBean);
			}
		}
		return fileBeans;
	}

	@Override
	public String getCurrentUser()
	{
		// Account name from the OAuth2 settings read at construction.
		return connectionSettings.getAccountName();
	}

}
