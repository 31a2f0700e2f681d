/*
 * Implements the FileSystem contract over an S3-compatible object store through the AWS S3 client.
 * Paths take the form /bucket/key: parseBucketAndPath splits off the bucket, getObjectName strips
 * leading slashes to form the key, and an empty bucket means the root, which lists buckets. The
 * constructor only reads settings, and every S3 call goes through s3Client, so open must run
 * before any other operation; close discards the client. Directories are keys ending in "/", and
 * writeFile stores a size and a file flag in user metadata that buildFileBean reads back.
 */
package org.gardavan.brackets.ufl.ceph;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * 说明：ceph存储文件系统类<BR>
 */
public class CephFileSystem implements FileSystem
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    /**
     * User-metadata key holding the file or directory flag, whose values are FLAG_FILE and
     * FLAG_DIRECTORY.
     */
    public static final String FILE_FLAG = "flag";

    /**
     * User-metadata key where writeFile stores the caller-supplied stream size, which
     * buildFileBean prefers over the content length.
     */
    public static final String FILE_SIZE = "size";

    public static final String FLAG_FILE = "f";

    public static final String FLAG_DIRECTORY = "d";

    /**
     * ceph设置
     */
    protected CephConnectionSettings connectionSettings;

    /**
     * 地址
     */
    protected URI uri;

    /**
     * ceph客户端
     */
    protected AmazonS3 s3Client;

    /**
     * propParams must contain a group parameter named connectionSettings; without it
     * connectionSettings stays null and reading the region throws NullPointerException. A region
     * that is not a valid URI authority yields IllegalArgumentException.
     */
    public CephFileSystem(List<Parameterization> propParams,
            AuthSettingsService authSettingsService)
    {
        initialize(propParams, authSettingsService);
        try
        {
            this.uri = new URI(
                    String.format("http://%s", connectionSettings.getRegion()));
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Build uri failed!", e);
        }
    }

    /**
     * Takes the first parameterization with that name and ignores later ones; it must be a
     * GroupParameter, or the cast throws ClassCastException.
     */
    protected void initialize(List<Parameterization> parameterizations,
            AuthSettingsService authSettingsService)
    {
        for (Parameterization parameterization : parameterizations)
        {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS))
            {
                GroupParameter connSettings = (GroupParameter) parameterization;
                connectionSettings = CephConfigurationUtils
                        .readConnectionSettings(connSettings, authSettingsService);
                break;
            }
        }
    }

    /**
     * Returns at once if a client already exists. Credentials come from the refresh app key and
     * secret key of the settings, the protocol is HTTP, and the region value becomes the endpoint.
     */
    @Override
    public synchronized void open() throws IOException
    {
        if (s3Client != null)
        {
            return;
        }
        BasicAWSCredentials creds = new BasicAWSCredentials(
        		connectionSettings.getPropRefreshAppkey(), connectionSettings.getPropRefreshSeckey());
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setProtocol(Protocol.HTTP);
        s3Client = new AmazonS3Client(creds, clientConfig);
        s3Client.setEndpoint(connectionSettings.getRegion());
    }

    /**
     * s3Client is cleared in finally, so even a failing shutdown leaves the system closed and a
     * later open builds a new client.
     */
    @Override
    public synchronized void close() throws IOException
    {
        if (s3Client == null)
        {
            return;
        }
        try
        {
            s3Client.shutdown();
        }
        finally
        {
            s3Client = null;
        }
    }

    /**
     * Splits a non-empty path into a bucket and a remainder that keeps its leading slash:
     * "/bkt/a/b.txt" gives ["bkt", "/a/b.txt"], "/bkt" gives ["bkt", "/"], and "/" gives ["",
     * "/"], where the empty bucket means the root. An empty path makes charAt throw
     * StringIndexOutOfBoundsException.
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
            segs[1] = "/";
        }
        else
        {
            segs[0] = path.substring(offset, index);
            segs[1] = path.substring(index);
        }
        if (StringUtils.isEmpty(segs[0]))
        {
            segs[0] = "";
        }
        return segs;
    }

    /**
     * Only FileNotFoundException, which getFileAttribute raises for a 404, counts as absence;
     * other S3 errors propagate.
     */
    @Override
    public boolean exists(String filePath) throws IOException
    {
        try
        {
            getFileAttribute(filePath);
            return true;
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The root and bucket-level paths such as "/bkt" or "/bkt/" are reported as directories with
     * zero size and time without contacting S3, so bucket existence is not checked. Any other path
     * reads the object metadata with a HEAD request.
     */
    @Override
    public FileBean getFileAttribute(String filePath) throws IOException
    {
        Validate.notEmpty(filePath, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(filePath);
        if (bucketAndPath[0].isEmpty() || getObjectName(bucketAndPath[1]).isEmpty())
        {
            return new FileBean(filePath, true, 0, 0);
        }
        else
        {
            try
            {
                ObjectMetadata metadata = s3Client.getObjectMetadata(
                        bucketAndPath[0], getObjectName(bucketAndPath[1]));
                return buildFileBean(filePath, metadata);
            }
            catch (AmazonS3Exception e)
            {
                // A 404 becomes FileNotFoundException, which exists relies on to return false; any
                // other status rethrows the original exception.
                if (e.getStatusCode() == 404)
                {
                    throw new FileNotFoundException(e.getMessage());
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
     * Removes every leading slash, so "//a/b" becomes "a/b" and "/" becomes the empty string,
     * which callers treat as the bucket itself.
     */
    protected String getObjectName(String path)
    {
        while (StringUtils.isNotEmpty(path) && path.indexOf('/') == 0)
        {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The directory flag depends only on whether the requested path ends with "/", not on the
     * stored flag. Size comes from the "size" user metadata when present, else from the content
     * length, and a non-numeric value throws NumberFormatException. A missing last-modified date
     * yields 0.
     */
    protected FileBean buildFileBean(String filePath, ObjectMetadata metadata)
    {
        Map<String, String> userMetadata = metadata.getUserMetadata();
        boolean directory = false;
        if (filePath.endsWith("/"))
        {
            directory = true;
        }
        long size = 0;
        String sizeText = userMetadata.get(FILE_SIZE);
        if (sizeText != null)
        {
            size = Long.valueOf(sizeText);
        }
        else
        {
            size = metadata.getContentLength();
        }
        long lastModifiedTime = 0;
        if (metadata.getLastModified() != null)
        {
            lastModifiedTime = metadata.getLastModified().getTime();
        }
        return new FileBean(filePath, directory, size, lastModifiedTime);
    }

    @Override
    public boolean isDirectory(String filePath) throws IOException
    {
        FileBean fileBean = getFileAttribute(filePath);
        return fileBean.isDirectory();
    }

    /**
     * A path with no bucket is rejected with IOException, since buckets are not created here.
     */
    @Override
    public void mkDirs(String path) throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        if (bucketAndPath[0].isEmpty())
        {
            throw new IOException(
                    String.format("Unsupport create brucket!"));
        }
        else
        {
            innerMkDirs(bucketAndPath[0], getObjectName(bucketAndPath[1]));
        }
    }

    @Override
    public String getPermissions(String filePath)
    {
        return "rw-";
    }

    /**
     * Creates a directory as one empty marker object whose key ends in "/", so path "a/b" becomes
     * key "a/b/". Parent directories get no markers of their own.
     */
    protected void innerMkDirs(String bucket, String path) throws IOException
    {
        getObjectName(path);
        try
        {
        	if(!path.endsWith("/")){
        		path = path + "/";
        	}
        	s3Client.putObject(bucket, path, "");
        }
        catch (AmazonS3Exception e)
        {
            throw e;
        }
    }

    /**
     * Writes a directory marker that carries the FLAG_DIRECTORY user flag, with the object name's
     * bytes as its content.
     */
    protected void mkDir(String bucket, String objectName)
    {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.getUserMetadata().put(FILE_FLAG, FLAG_DIRECTORY);
        s3Client.putObject(bucket, objectName,
                new ByteArrayInputStream(objectName.getBytes()), metadata);
    }

    /**
     * Stores the stream as one object and records streamSize and FLAG_FILE in user metadata, so
     * getFileAttribute reports the caller's size. The path must be non-empty and name both a
     * bucket and a key, as in "/bkt/a.txt"; otherwise IllegalArgumentException is thrown.
     */
    public void writeFile(String filePath, InputStream inputStream, long streamSize)
    {
        String[] bucketAndPath = parseBucketAndPath(filePath);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty() || objectName.isEmpty())
        {
            throw new IllegalArgumentException(
                    String.format("The path '%s' is invalid!", filePath));
        }
        else
        {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.getUserMetadata().put(FILE_SIZE,
                    String.valueOf(streamSize));
            metadata.getUserMetadata().put(FILE_FLAG, FLAG_FILE);
            s3Client.putObject(bucketAndPath[0], objectName, inputStream, metadata);
        }
    }

    /**
     * Returns the object's content stream directly, so the caller owns it and must close it to
     * release the underlying HTTP connection. Bucket-only paths are rejected.
     */
    @Override
    public InputStream getInputStream(String fileName)
    {
        Validate.notEmpty(fileName, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(fileName);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty() || objectName.isEmpty())
        {
            throw new IllegalArgumentException(
                    String.format("The path '%s' is invalid!", fileName));
        }
        else
        {
            S3Object s3Object = s3Client.getObject(bucketAndPath[0], objectName);
            return s3Object.getObjectContent();
        }
    }

    /**
     * A key ending in "/" is treated as a directory: the keys under that prefix are listed and
     * deleted page by page. Without recursive, more than one key on the first page aborts, so
     * "/bkt/d/" holding "d/" and "d/x" fails, while one holding only its marker is deleted. Any
     * other key is deleted as a single object.
     */
    @Override
    public void delete(String path, boolean recursive) throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty())
        {
            throw new IllegalArgumentException(
                    String.format("The path '%s' is invalid!", path));
        }
        else
        {
            if (objectName.endsWith("/"))
            {
                ObjectListing listing = s3Client.listObjects(bucketAndPath[0],
                        objectName);
                if (!recursive && listing.getObjectSummaries().size() > 1)
                {
                    throw new IllegalArgumentException(
                            String.format("Can't delete path %s", path));
                }
                deleteAll(bucketAndPath[0], listing);
                while (listing.isTruncated())
                {
                    listing = s3Client.listNextBatchOfObjects(listing);
                    deleteAll(bucketAndPath[0], listing);
                }
            }
            else
            {
                s3Client.deleteObject(bucketAndPath[0], objectName);
            }
        }
    }

    /**
     * Sends one multi-object delete for the keys of a single listing page; non-quiet mode lists
     * each deleted key in the result, so the count can be logged. A page holds at most 1000 keys
     * by default, which matches the S3 multi-delete limit.
     */
    protected void deleteAll(String bucketName, ObjectListing listing)
    {
        ArrayList<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>();
        for (S3ObjectSummary objectSummary : listing.getObjectSummaries())
        {
            keys.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
        }
        DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(
                bucketName).withKeys(keys).withQuiet(false);
        DeleteObjectsResult delObjRes = s3Client
                .deleteObjects(multiObjectDeleteRequest);
        int successfulDeletes = delObjRes.getDeletedObjects().size();
        logger.info(successfulDeletes + " objects successfully deleted.");
    }

    /**
     * With no bucket, lists every bucket. Otherwise it lists keys under the object name used as a
     * prefix, or the whole bucket when that name is empty, then reduces them to the direct
     * children of the prefix.
     */
    @Override
    public List<FileBean> list(String path) throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty())
        {
            List<Bucket> buckets = s3Client.listBuckets();
            return toFileBeans(buckets);
        }
        else
        {
            ObjectListing listing = null;
            if (objectName.isEmpty())
            {
                listing = s3Client.listObjects(bucketAndPath[0]);
            }
            else
            {
                listing = s3Client.listObjects(bucketAndPath[0], objectName);
            }
            // Later pages are appended to the first listing's summary list, so toFileBeans sees
            // every key in one listing.
            ObjectListing next = listing;
            while (next.isTruncated())
            {
                next = s3Client.listNextBatchOfObjects(next);
                listing.getObjectSummaries().addAll(next.getObjectSummaries());
            }
            return toFileBeans(objectName, listing);
        }
    }

    /**
     * Each bucket becomes a directory bean with path "/name/" and zero size and time.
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
     * Keeps only entries one level below parentPath, where depth is the parent's segment count
     * plus one; "a/b" and "a/b/" both give 3, because split drops trailing empty strings. Key
     * "a/b/c.txt" has 3 segments and becomes file "bkt/a/b/c.txt", "a/b/d/e.txt" has 4 and becomes
     * directory "bkt/a/b/d" with size 0, and the marker "a/b/" has 2 and is skipped. pathSet keeps
     * one bean per path.
     */
    public static List<FileBean> toFileBeans(String parentPath,
            ObjectListing listing)
    {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        Set<String> pathSet = new HashSet<String>();
        int depth = 1;
        if (!parentPath.isEmpty())
        {
            depth = parentPath.split("/").length + 1;
        }
        for (S3ObjectSummary objectSummary : listing.getObjectSummaries())
        {
            String[] segs = objectSummary.getKey().split("/");
            boolean directory = false;
            long size = objectSummary.getSize();
            if (segs.length > depth)
            {
                directory = true;
                size = 0;
            }
            else if (segs.length < depth)
            {
                continue;
            }
            if (objectSummary.getKey().endsWith("/"))
            {
                directory = true;
            }
            String path = buildFilePath(listing.getBucketName(), segs,
                    depth);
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
     * Joins the bucket with the first length segments, each preceded by "/": bucket "bkt" with
     * segments ["a","b","d","e.txt"] and length 3 gives "bkt/a/b/d". The caller skips keys that
     * have fewer segments than length.
     */
    protected static String buildFilePath(String bucket, String[] segs,
            int length)
    {
        StringBuilder sbud = new StringBuilder();
        sbud.append(bucket);
        for (int i = 0; i < length; i++)
        {
            sbud.append("/");
            sbud.append(segs[i]);
        }
        return sbud.toString();
    }

    /**
     * Lists like list(path) but filters by the regular expression instead of by depth. At bucket
     * level the expression is ignored and every bucket is returned. An invalid expression throws
     * PatternSyntaxException.
     */
    @Override
    public List<FileBean> list(String path, String expression)
            throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty())
        {
            List<Bucket> buckets = s3Client.listBuckets();
            return toFileBeans(buckets);
        }
        else
        {
            ObjectListing listing = null;
            if (objectName.isEmpty())
            {
                listing = s3Client.listObjects(bucketAndPath[0]);
            }
            else
            {
                listing = s3Client.listObjects(bucketAndPath[0], objectName);
            }
            ObjectListing next = listing;
            while (next.isTruncated())
            {
                next = s3Client.listNextBatchOfObjects(next);
                listing.getObjectSummaries().addAll(next.getObjectSummaries());
            }
            Pattern patten = Pattern.compile(expression);
            return toFileBeans(objectName, listing, patten);
        }
    }
    
    /**
     * A server-side copy followed by deletion of the source, so it is not atomic: if the delete
     * fails, both objects remain. Only the single key moves, not the contents of a directory
     * prefix.
     */
    public void rename(String originalPath, String targetPath)
    {
    	String[] originalBucketAndPath = parseBucketAndPath(originalPath);
    	String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		s3Client.copyObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
				targetBucketAndPath[0], getObjectName(targetBucketAndPath[1]));
		s3Client.deleteObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]));
    }
    
    /**
     * Server-side copy of one object, which may cross buckets; both paths must be non-empty.
     */
    public void copy(String originalPath, String targetPath)
    {
    	String[] originalBucketAndPath = parseBucketAndPath(originalPath);
    	String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		s3Client.copyObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
				targetBucketAndPath[0], getObjectName(targetBucketAndPath[1]));
    }
    
    public void move(String originalPath, String targetPath)
    {
    	String[] originalBucketAndPath = parseBucketAndPath(originalPath);
    	String[] targetBucketAndPath = parseBucketAndPath(targetPath);
		s3Client.copyObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
				targetBucketAndPath[0], getObjectName(targetBucketAndPath[1]));
		s3Client.deleteObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]));
    }

    /**
     * Uses find, so the pattern matches anywhere in the full key unless anchored; "\\.csv$" keeps
     * "a/b/x.csv". Each match, at any depth, becomes a file bean with path "bucket/key".
     */
    public static List<FileBean> toFileBeans(String parentPath,
            ObjectListing listing, Pattern patten)
    {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        for (S3ObjectSummary objectSummary : listing.getObjectSummaries())
        {
            Matcher matcher = patten.matcher(objectSummary.getKey());
            if (matcher.find())
            {
                long size = objectSummary.getSize();
                String path = String.format("%s/%s",
                        listing.getBucketName(), objectSummary.getKey());
                FileBean fileBean = new FileBean(path, false, size,
                        objectSummary.getLastModified().getTime());
                fileBeans.add(fileBean);
            }
        }
        return fileBeans;
    }

    /**
     * Reports the account name from the connection settings rather than querying the store.
     */
    @Override
    public String getCurrentUser()
    {
        return connectionSettings.getAccountName();
    }

}
