/*
 * Implements the FileSystem interface over COS object storage through the com.qcloud.cos SDK. The
 * first path segment is the bucket, the rest is the object key, and a key ending in '/' is a
 * directory. The constructor only reads the connection settings. open() builds the shared
 * COSClient from them and close() shuts it down and clears it, so open() must run before every
 * other operation, since they all use cosClient directly. Listing methods page through the SDK's
 * truncated listings, merge the pages, and turn the summaries into FileBean entries. A path whose
 * bucket is empty stands for the root, and its children are the buckets.
 */
package org.gardavan.brackets.ufl.cos;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.Bucket;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.RenameRequest;
import com.qcloud.cos.region.Region;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosFileSystem implements FileSystem
{
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Name of the Parameterization that initialize looks for; the entry must be a GroupParameter.
     */
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    /**
     * Set by initialize. It supplies the two credential keys, plus the account name that open()
     * uses as the region and getCurrentUser returns.
     */
    protected OAuth2AuthSettings connectionSettings;

    /**
     * Null until open() and again after close(); every operation uses it without a null check.
     */
    protected COSClient cosClient;

    public CosFileSystem(List<Parameterization> propParams,
            AuthSettingsService authSettingsService)
    {
        initialize(propParams, authSettingsService);
    }

    @Override
    public synchronized void open()
    {
        // Calling open() a second time keeps the existing client rather than building another.
        if (this.cosClient != null)
        {
            return;
        }
        COSCredentials cred = new BasicCOSCredentials(
                connectionSettings.getPropRefreshAppkey(),
                connectionSettings.getPropRefreshSeckey());
        // The account name from the settings is passed as the region name, and all requests go
        // over HTTPS.
        ClientConfig clientConfig = new ClientConfig(
                new Region(connectionSettings.getAccountName()));
        clientConfig.setHttpProtocol(HttpProtocol.https);
        this.cosClient = new COSClient(cred, clientConfig);
    }

    @Override
    public synchronized void close()
    {
        if (this.cosClient == null)
        {
            return;
        }
        // Clearing the field after shutdown lets a later open() build a fresh client.
        this.cosClient.shutdown();
        this.cosClient = null;

    }

    /**
     * Turns each bucket into a root-level directory entry named "bucket/", with size and time of
     * 0.
     */
    protected List<FileBean> toFileBeans(List<Bucket> buckets)
    {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        for (Bucket bucket : buckets)
        {
            String path = String.format("%s/", bucket.getName());
            FileBean fileBean = new FileBean(path, true, 0, 0);
            fileBeans.add(fileBean);
        }
        return fileBeans;
    }

    /**
     * Builds entries for the direct children of parentPath from a prefix listing that may hold
     * keys at any depth. For parent "dir/", key "dir/a.txt" leaves ["a.txt"] and is a file.
     * "dir/sub/" leaves ["sub"], because split drops the trailing empty string, and is a directory
     * by its trailing slash. "dir/sub/x.txt" leaves ["sub","x.txt"] and is skipped as a
     * grandchild. The parent's own marker key is skipped.
     */
    public static List<FileBean> toFileBeans(String parentPath,
            ObjectListing listing)
    {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        for (COSObjectSummary objectSummary : listing.getObjectSummaries())
        {
            if (objectSummary.getKey().equals(parentPath))
            {
                continue;
            }
            String key = objectSummary.getKey();
            boolean directory = false;
            // Pattern.quote makes the parent match literally, so '.' or '+' in a key is not read
            // as regex syntax; an empty parentPath leaves the key unchanged.
            String[] paths = key.replaceFirst(Pattern.quote(parentPath), "")
                    .split("/");
            if (paths.length > 1)
            {
                // A non-empty second segment means the key lies more than one level down. An empty
                // one comes only from a doubled slash such as "sub//x", which is counted as a
                // directory.
                if (StringUtils.isNotEmpty(paths[1]))
                {
                    continue;
                }
                else
                {
                    directory = true;
                }
            }
            else
            {
                if (key.endsWith("/"))
                {
                    directory = true;
                }
            }
            // The trailing slash is dropped, so entries read "bucket/dir/sub" whether they are
            // files or directories.
            if (key.endsWith("/"))
            {
                key = key.substring(0, key.length() - 1);
            }
            String path = String.format("%s/%s", objectSummary.getBucketName(),
                    key);
            FileBean fileBean = new FileBean(path, directory,
                    objectSummary.getSize(),
                    objectSummary.getLastModified().getTime());
            fileBeans.add(fileBean);

        }
        return fileBeans;
    }

    /**
     * Keeps each summary whose key contains a match anywhere (find, not matches), at any depth.
     * Each one is reported as a file with its full key and size. For example, the pattern "\.csv$"
     * keeps both "dir/a.csv" and "dir/sub/b.csv".
     */
    public static List<FileBean> toFileBeans(ObjectListing listing,
            Pattern pattern)
    {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        for (COSObjectSummary objectSummary : listing.getObjectSummaries())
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

    /**
     * Lists the direct children of a directory path. A slash is appended first, so "/bucket/dir"
     * becomes the key prefix "dir/", and a sibling such as "dir2/x" stays out of the listing. A
     * path with an empty bucket, such as "/", lists the buckets instead.
     */
    @Override
    public List<FileBean> list(String path)
    {
        if (!path.endsWith("/"))
        {
            path = path + "/";
        }
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty())
        {
            List<Bucket> buckets = cosClient.listBuckets();
            return toFileBeans(buckets);
        }
        ObjectListing listing = null;
        // With no key the whole bucket is listed; otherwise the second argument of listObjects is
        // the key prefix.
        if (objectName.isEmpty())
        {
            listing = cosClient.listObjects(bucketAndPath[0]);
        }
        else
        {
            listing = cosClient.listObjects(bucketAndPath[0], objectName);
        }
        // Each further page is requested from the latest page, and its summaries are appended to
        // the first listing, so toFileBeans sees the full result as one list. Memory grows with
        // the number of keys under the prefix.
        ObjectListing next = listing;
        while (next.isTruncated())
        {
            next = cosClient.listNextBatchOfObjects(next);
            listing.getObjectSummaries().addAll(next.getObjectSummaries());
        }
        return toFileBeans(objectName, listing);
    }

    /**
     * Lists the keys under the directory, at any depth, that match the regular expression. The
     * pattern is compiled only after every page has been fetched, so an invalid pattern throws
     * PatternSyntaxException late.
     */
    @Override
    public List<FileBean> list(String path, String pattern)
    {
        Validate.notEmpty(path, "path is empty!");
        if (!path.endsWith("/"))
        {
            path = path + "/";
        }
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty())
        {
            List<Bucket> buckets = cosClient.listBuckets();
            return toFileBeans(buckets);
        }
        ObjectListing listing = null;
        if (objectName.isEmpty())
        {
            listing = cosClient.listObjects(bucketAndPath[0]);
        }
        else
        {
            listing = cosClient.listObjects(bucketAndPath[0], objectName);
        }
        ObjectListing next = listing;
        while (next.isTruncated())
        {
            next = cosClient.listNextBatchOfObjects(next);
            listing.getObjectSummaries().addAll(next.getObjectSummaries());
        }
        Pattern p = Pattern.compile(pattern);
        return toFileBeans(listing, p);
    }

    /**
     * Creates the directory as one empty object whose key ends in '/'. For example, "/bucket/a/b"
     * writes key "a/b/"; no marker objects are written for the parent levels.
     */
    @Override
    public void mkDirs(String path)
    {
        if (!path.endsWith("/"))
        {
            path = path + "/";
        }
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String key = getObjectName(bucketAndPath[1]);
        this.cosClient.putObject(bucketName, key, "");
    }

    /**
     * Uploads the stream as the object at path in one putObject call with empty ObjectMetadata.
     */
    @Override
    public void writeFile(String path, InputStream inputStream, long streamSize)
    {
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String key = getObjectName(bucketAndPath[1]);
        this.cosClient.putObject(bucketName, key, inputStream,
                new ObjectMetadata());
    }

    /**
     * Deletes one object. When recursive is set and the key ends in '/', it first deletes every
     * object under that prefix, page by page, and then the marker key itself. A path without the
     * trailing slash removes only that exact key, even when recursive is set.
     */
    @Override
    public void delete(String path, boolean recursive) throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (recursive && objectName.endsWith("/"))
        {
            ObjectListing listing = cosClient.listObjects(bucketAndPath[0],
                    objectName);
            // Each page is deleted before the next one is requested, and the loop ends after the
            // first page that is not truncated.
            while (true)
            {
                for (COSObjectSummary objectSummary : listing
                        .getObjectSummaries())
                {
                    cosClient.deleteObject(bucketAndPath[0],
                            objectSummary.getKey());
                }
                if (!listing.isTruncated())
                {
                    break;
                }
                listing = cosClient.listNextBatchOfObjects(listing);
            }
        }
        cosClient.deleteObject(bucketAndPath[0], objectName);
    }

    /**
     * A root path always counts as existing. Otherwise only the exact key is checked, so
     * "/bucket/dir" matches an object named "dir" but not the marker "dir/".
     */
    @Override
    public boolean exists(String path)
    {
        String[] bucketAndPath = parseBucketAndPath(path);
        if (bucketAndPath[0].isEmpty())
        {
            return true;
        }
        String objectName = getObjectName(bucketAndPath[1]);
        return cosClient.doesObjectExist(bucketAndPath[0], objectName);
    }

    /**
     * Depends on getFileAttribute, so a missing path throws FileNotFoundException instead of
     * returning false.
     */
    @Override
    public boolean isDirectory(String path) throws IOException
    {
        FileBean fileBean = getFileAttribute(path);
        return fileBean.isDirectory();
    }

    /**
     * The root yields a directory entry. For any other path the object is fetched with getObject
     * and described by buildFileBean.
     */
    @Override
    public FileBean getFileAttribute(String path) throws IOException
    {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        if (bucketAndPath[0].isEmpty())
        {
            return new FileBean(path, true, 0, 0);
        }
        try
        {
            GetObjectRequest getObjectRequest = new GetObjectRequest(
                    bucketAndPath[0], getObjectName(bucketAndPath[1]));
            COSObject cosObject = cosClient.getObject(getObjectRequest);
            try
            {
                return buildFileBean(cosObject);
            }
            finally
            {
                // Only the key is needed, so the content stream opened by getObject is closed
                // unread, even when buildFileBean throws.
                cosObject.getObjectContent().close();
            }
        }
        catch (CosClientException e)
        {
            // A service-side 404 becomes FileNotFoundException for FileSystem callers; any other
            // client or service error is rethrown unchanged.
            if (e instanceof CosServiceException
                    && ((CosServiceException) e).getStatusCode() == 404)
            {
                throw new FileNotFoundException(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * The request names only the source bucket, so the object is renamed to the target key inside
     * that bucket.
     */
    @Override
    public void rename(String originalPath, String targetPath)
    {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        RenameRequest renameRequest = new RenameRequest(
                originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
                getObjectName(targetBucketAndPath[1]));
        cosClient.rename(renameRequest);
    }

    /**
     * Server-side copy of one object; the source and target may be in different buckets.
     */
    @Override
    public void copy(String originalPath, String targetPath)
    {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        cosClient.copyObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
                targetBucketAndPath[0], getObjectName(targetBucketAndPath[1]));
    }

    /**
     * Copies first and deletes the original only afterwards, through delete(originalPath, true),
     * so if the copy throws the original is kept.
     */
    @Override
    public void move(String originalPath, String targetPath) throws IOException
    {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        cosClient.copyObject(originalBucketAndPath[0], getObjectName(originalBucketAndPath[1]),
                targetBucketAndPath[0], getObjectName(targetBucketAndPath[1]));
        delete(originalPath, true);

    }

    /**
     * Marks the entry as a directory when the key is empty or ends in '/'. Unlike in the listing
     * methods, the key keeps its trailing slash, and size and time stay at 0.
     */
    protected FileBean buildFileBean(COSObject cosObject)
    {
        String key = cosObject.getKey();
        boolean directory = false;
        if (StringUtils.isEmpty(key))
        {
            directory = true;
        }
        else
        {
            if (key.endsWith("/"))
            {
                directory = true;
            }
        }
        String path = String.format("%s/%s", cosObject.getBucketName(), key);
        return new FileBean(path, directory, 0, 0);
    }

    /**
     * Returns the account name, the same value that open() uses as the region.
     */
    @Override
    public String getCurrentUser()
    {
        return connectionSettings.getAccountName();
    }

    /**
     * Rejects the root and a bare bucket, since neither names an object to read. The caller owns
     * the returned content stream and must close it.
     */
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
        COSObject ossObject = cosClient.getObject(bucketAndPath[0],
                objectName);
        return ossObject.getObjectContent();
    }

    /**
     * Takes the first parameterization named PARAM_CONNECTION_SETTINGS and reads its auth
     * settings. If no entry matches, connectionSettings stays null, and open() needs it to be set.
     */
    protected void initialize(List<Parameterization> parameterizations,
            AuthSettingsService authSettingsService)
    {
        for (Parameterization parameterization : parameterizations)
        {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS))
            {
                GroupParameter connSettings = (GroupParameter) parameterization;
                connectionSettings = CosConfigurationUtils
                        .readConnectionSettings(connSettings,
                                authSettingsService);
                break;
            }
        }
    }

    /**
     * Splits a path into {bucket, rest}; the leading slash is optional. "/b/dir/f" gives {"b",
     * "/dir/f"}, "b" gives {"b", "/"}, and "/" gives {"", "/"}, which is the root. The path must
     * not be empty, because charAt(0) is read first.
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

        return segs;
    }

    /**
     * Strips every leading slash to get an object key, so "/dir/f" becomes "dir/f", "//a" becomes
     * "a", and "/" becomes the empty key.
     */
    protected String getObjectName(String path)
    {
        while (StringUtils.isNotEmpty(path) && path.indexOf('/') == 0)
        {
            path = path.substring(1);
        }
        return path;
    }
}
