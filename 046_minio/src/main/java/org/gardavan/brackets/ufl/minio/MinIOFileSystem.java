/*
 * Exposes MinIO object storage as a FileSystem whose paths have the form /bucket/object/name,
 * where the leading slash is optional. The constructor reads connection settings from the
 * parameter list; open() must then build the shared MinioClient before file operations, and
 * close() only drops it. Each operation splits its path with parseBucketAndPath and getObjectName,
 * then issues list, put, get, copy or remove calls. Directories are objects or prefixes whose
 * names end with '/', and an empty bucket part means the root, which lists the buckets. Errors
 * from the operations' client calls are rethrown as BracketRuntimeException.
 */
package org.gardavan.brackets.ufl.minio;

import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinIOFileSystem
        implements FileSystem {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Name of the parameterization that initialize looks for; its value must be a GroupParameter.
     */
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    /**
     * Filled by initialize; stays null if no parameterization carries PARAM_CONNECTION_SETTINGS.
     */
    protected MinIOConnectionSettings connectionSettings;
    protected URI uri;

    /**
     * Null until open() runs and again after close(); most operations dereference it, so open()
     * must come first.
     */
    protected MinioClient minioClient;

    public MinIOFileSystem(List<Parameterization> propParams,
                           AuthSettingsService authSettingsService) {
        // initialize must run first because the URI below reads the region from
        // connectionSettings.
        initialize(propParams, authSettingsService);
        try {
            this.uri = new URI(String.format("http://%s", connectionSettings.getRegion()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Build uri failed!", e);
        }
    }

    /**
     * Takes the first parameterization named PARAM_CONNECTION_SETTINGS and stops, so later entries
     * with that name are ignored. An entry of that name that is not a GroupParameter fails the
     * cast.
     */
    protected void initialize(List<Parameterization> parameterizations,
                              AuthSettingsService authSettingsService) {
        for (Parameterization parameterization : parameterizations) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                connectionSettings = MinIOConfigurationUtils
                        .readConnectionSettings(connSettings, authSettingsService);
                break;
            }
        }
    }

    /**
     * Lazily builds the client once. Synchronization keeps concurrent callers from building two
     * clients, and repeated calls do nothing while a client exists.
     */
    public synchronized void open() {
        if (minioClient != null) {
            return;
        }
        // The region field holds the configured endpoint value, and the refresh app key and secret
        // key serve as access key and secret key.
        minioClient =
                MinioClient.builder()
                        .endpoint(connectionSettings.getRegion())
                        .credentials(connectionSettings.getPropRefreshAppkey(),
                                connectionSettings.getPropRefreshSeckey())
                        .build();
    }

    /**
     * Only clears the reference; a later open() builds a new client.
     */
    public synchronized void close() {
        if (minioClient == null) {
            return;
        }
        minioClient = null;
    }

    /**
     * Splits a path into {bucket, rest}: one leading slash is skipped, and the bucket runs to the
     * next slash. The rest keeps its leading slash, or is "/" when there is none. For example
     * "/bkt/a/b" gives {"bkt", "/a/b"}, "bkt" gives {"bkt", "/"} and "/" gives {"", "/"}. The path
     * must be non-empty, since charAt(0) is read first.
     */
    protected String[] parseBucketAndPath(String path) {
        String[] segs = new String[2];
        int offset = 0;
        if (path.charAt(0) == '/') {
            offset = 1;
        }
        int index = path.indexOf('/', offset);
        if (index == -1) {
            segs[0] = path.substring(offset);
            segs[1] = "/";
        } else {
            segs[0] = path.substring(offset, index);
            segs[1] = path.substring(index);
        }
        if (StringUtils.isEmpty(segs[0])) {
            segs[0] = "";
        }
        return segs;
    }

    /**
     * Treats a null result from getFileAttribute as absent.
     */
    public boolean exists(String path)
            throws IOException {
        try {
            FileBean fileBean = getFileAttribute(path);
            if (fileBean != null) {
                return true;
            }
            return false;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolves a path without a metadata call. An empty bucket yields a directory bean for the
     * root, a bucket with no object name yields one for the bucket, and otherwise the objects
     * under the name as prefix are scanned. Returns null when no listed item matches.
     */
    public FileBean getFileAttribute(String path)
            throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        if (bucketAndPath[0].isEmpty()) {
            return new FileBean(path, true, 0L, 0L);
        }
        try {
            String bucket = bucketAndPath[0];
            String objectName = getObjectName(bucketAndPath[1]);
            if (StringUtils.isEmpty(objectName)) {
                return new FileBean(bucket, true, 0L, 0L);
            }
            // Listing is by prefix, so "docs" also returns "docs/" and "docs2". Only the exact
            // name or the name plus '/' counts as a match, e.g. "docs" matched by item "docs/"
            // becomes a directory bean because buildFileBean sees the trailing slash.
            Iterable<Result<Item>> iterable =
                    minioClient.listObjects(
                            ListObjectsArgs.builder().bucket(bucket).prefix(objectName).build());
            for (Iterator<Result<Item>> iterator = iterable.iterator(); iterator.hasNext(); ) {
                Item item = iterator.next().get();
                // A name already ending in '/' accepts the first listed item of any name. So a
                // prefix with at least one object under it is reported as a directory.
                if (objectName.endsWith("/") || item.objectName().equals(objectName)
                        || item.objectName().equals(objectName + "/")) {
                    return objectName.endsWith("/") ? new FileBean(bucket + "/" + objectName, true, 0L, 0L)
                            : buildFileBean(bucket, item);
                }
            }
            return null;
        } catch (Exception e) {
            // Any error from listing or from Result.get() is wrapped, so callers see a
            // BracketRuntimeException rather than an IOException.
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Strips every leading slash, so "//a/b" becomes "a/b" and "/" becomes "". Null or empty input
     * is returned unchanged.
     */
    protected String getObjectName(String path) {
        while (StringUtils.isNotEmpty(path)) {
            if (path.indexOf('/') == 0) {
                path = path.substring(1);
            } else {
                break;
            }
        }
        return path;
    }

    /**
     * Names are bucket + "/" + object name with no leading slash, and the modification time is
     * always 0. A trailing slash forces the directory flag whatever isDir() reports.
     */
    protected FileBean buildFileBean(String bucket, Item item) {
        boolean directory = item.isDir();
        long size = item.size();
        long lastModifiedTime = 0L;
        String name = bucket + "/" + item.objectName();
        if (name.endsWith("/")) {
            directory = true;
        }
        FileBean fileBean = new FileBean(name, directory, size, lastModifiedTime);
        return fileBean;
    }

    public boolean isDirectory(String path)
            throws IOException {
        FileBean fileBean = getFileAttribute(path);
        return fileBean.isDirectory();
    }

    /**
     * Bucket creation is refused. Otherwise one marker object is written for the full path, e.g.
     * "/bkt/a/b" writes "a/b/", with no separate marker for the parent "a/".
     */
    public void mkDirs(String path)
            throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        if (bucketAndPath[0].isEmpty()) {
            throw new IOException("Unsupport create brucket!");
        }
        innerMkDirs(bucketAndPath[0], getObjectName(bucketAndPath[1]));
    }

    /**
     * Returns the same fixed string for every path.
     */
    public String getPermissions(String path) {
        return "rw-";
    }

    /**
     * A trailing slash is appended so that buildFileBean and toFileBeans read the zero-length
     * object as a directory.
     */
    protected void innerMkDirs(String bucket, String path)
            throws IOException {
        try {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            // An empty stream with size 0 and part size -1 uploads a zero-length object.
            minioClient.putObject(PutObjectArgs.builder()
                    .bucket(bucket).object(path)
                    .stream(new ByteArrayInputStream(new byte[0]), 0, -1)
                    .build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }


    /**
     * Unlike innerMkDirs, writes the zero-length object under the name exactly as given, with no
     * slash appended.
     */
    protected void mkDir(String bucket, String objectName) {
        try {
            minioClient.putObject(PutObjectArgs.builder().bucket(bucket).object(objectName)
                    .stream(new ByteArrayInputStream(new byte[0]), 0, -1)
                    .build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, used as the part size when the upload length is unknown.
     */
    public static final long PART_SIZE = 5L * 1024 * 1024;

    /**
     * Requires both a bucket and a non-empty object name.
     */
    public void writeFile(String path, InputStream inputStream, long streamSize) {
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty() || objectName.isEmpty()) {
            throw new IllegalArgumentException(String.format("The path '%s' is invalid!", path));
        }
        try {
            // For a zero size the caller's stream is not read; an empty object is written instead.
            if (streamSize == 0) {
                minioClient.putObject(PutObjectArgs.builder().bucket(bucketAndPath[0])
                        .object(objectName)
                        .stream(new ByteArrayInputStream(new byte[0]), 0, -1)
                        .build());
            } else {
                // A negative streamSize means the length is unknown, so the client uploads in
                // parts of PART_SIZE. With a known length, -1 lets the client choose the part
                // size.
                minioClient.putObject(PutObjectArgs.builder().bucket(bucketAndPath[0])
                        .object(objectName)
                        .stream(inputStream, streamSize, streamSize < 0 ? PART_SIZE : -1)
                        .build());
            }
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * The returned stream comes straight from the client; the caller owns it and should close it.
     */
    public InputStream getInputStream(String path) {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty() || objectName.isEmpty()) {
            throw new IllegalArgumentException(String.format("The path '%s' is invalid!", path));
        }
        InputStream inputStream = null;
        try {
            inputStream = minioClient.getObject(GetObjectArgs.builder().bucket(bucketAndPath[0])
                    .object(objectName).build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
        return inputStream;
    }

    /**
     * The bucket part is required, but the object name may be empty.
     */
    public void delete(String path, boolean recursive) {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        if (bucketAndPath[0].isEmpty()) {
            throw new IllegalArgumentException(String.format("The path '%s' is invalid!", path));
        }
        try {
            // Only a name ending in '/' is deleted recursively. Every object under that prefix, at
            // any depth, is removed one by one, and then the marker itself below. For example
            // "/bkt/a/" with recursive true removes "a/x", "a/b/y" and then "a/", while "/bkt/a"
            // removes only the object "a".
            if (recursive && objectName.endsWith("/")) {
                for (Result<Item> result : minioClient.listObjects(ListObjectsArgs.builder()
                        .bucket(bucketAndPath[0]).prefix(objectName).recursive(true).build())) {
                    minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketAndPath[0])
                            .object(result.get().objectName()).build());
                }
            }
            minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketAndPath[0])
                    .object(objectName).build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Lists the direct children of a directory, or the buckets when the bucket part is empty.
     */
    public List<FileBean> list(String path) {
        Validate.notEmpty(path, "path is empty!");
        Iterable<Result<Item>> iterable;
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        try {
            if (bucketAndPath[0].isEmpty()) {
                List<Bucket> buckets = minioClient.listBuckets();
                return toFileBeans(buckets);
            }
            if (objectName.isEmpty()) {
                iterable = minioClient.listObjects(
                        ListObjectsArgs.builder().bucket(bucketAndPath[0]).build());
            } else {
                // The trailing slash limits the prefix to the directory's contents, e.g.
                // "/bkt/docs" lists with prefix "docs/" and so excludes "docs2".
                if (!objectName.endsWith("/")) {
                    objectName = objectName + "/";
                }
                iterable = minioClient.listObjects(
                        ListObjectsArgs.builder().bucket(bucketAndPath[0]).prefix(objectName)
                                .build());
            }
            // objectName is passed so that toFileBeans can drop the directory's own marker object
            // from the results.
            return toFileBeans(bucketAndPath[0], objectName, iterable);
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Bucket entries are named "/name/", with leading and trailing slashes, unlike object entries.
     */
    protected List<FileBean> toFileBeans(List<Bucket> buckets) {
        List<FileBean> fileBeans = new LinkedList<>();
        for (Bucket bucket : buckets) {
            String path = String.format("/%s/", bucket.name());
            FileBean fileBean = new FileBean(path, true, 0L, 0L);
            fileBeans.add(fileBean);
        }
        return fileBeans;
    }

    /**
     * Skips the item whose name equals objectName, which is the listed directory's own marker, and
     * marks entries with a trailing slash as directories. A failure in any Result.get() aborts the
     * whole listing.
     */
    public static List<FileBean> toFileBeans(String bucket, String objectName,
                                             Iterable<Result<Item>> iterable) {
        List<FileBean> fileBeans = new LinkedList<>();
        try {
            for (Iterator<Result<Item>> iterator = iterable.iterator(); iterator.hasNext(); ) {
                Item item = iterator.next().get();
                boolean directory = item.isDir();
                long size = item.size();
                long lastModifiedTime = 0L;
                if (objectName.equals(item.objectName())) {
                    continue;
                }
                String name = bucket + "/" + item.objectName();
                if (name.endsWith("/")) {
                    directory = true;
                }
                FileBean fileBean = new FileBean(name, directory, size, lastModifiedTime);
                fileBeans.add(fileBean);
            }
            return fileBeans;
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Joins the bucket and the first length segments with slashes, e.g. ("b", {"x","y","z"}, 2)
     * gives "b/x/y". length must not exceed segs.length.
     */
    protected static String buildFilePath(String bucket, String[] segs, int length) {
        StringBuilder sbud = new StringBuilder();
        sbud.append(bucket);
        for (int i = 0; i < length; i++) {
            sbud.append("/");
            sbud.append(segs[i]);
        }
        return sbud.toString();
    }

    /**
     * Runs the same listing as list(path), then keeps only entries whose full name contains a
     * match of the regular expression.
     */
    public List<FileBean> list(String path, String pattern) {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String objectName = getObjectName(bucketAndPath[1]);
        try {
            Iterable<Result<Item>> iterable;
            if (bucketAndPath[0].isEmpty()) {
                List<Bucket> buckets = minioClient.listBuckets();
                return toFileBeans(buckets);
            }
            if (objectName.isEmpty()) {
                iterable = minioClient.listObjects(
                        ListObjectsArgs.builder().bucket(bucketAndPath[0]).build());
            } else {
                if (!objectName.endsWith("/")) {
                    objectName = objectName + "/";
                }
                iterable = minioClient.listObjects(
                        ListObjectsArgs.builder().bucket(bucketAndPath[0]).prefix(objectName)
                                .build());
            }
            // Compiled after the listing call. An invalid expression surfaces as a
            // BracketRuntimeException wrapping the syntax error.
            Pattern p = Pattern.compile(pattern);
            return toFileBeans(bucketAndPath[0], objectName, iterable, p);
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Copies one object and then removes the source. The removal runs only after the copy
     * succeeds; if the removal fails, the object exists under both names.
     */
    public void rename(String originalPath, String targetPath) {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopySource copySource = CopySource.builder().bucket(originalBucketAndPath[0])
                .object(getObjectName(originalBucketAndPath[1]))
                .build();
        CopyObjectArgs copyObjectArgs = CopyObjectArgs.builder().source(copySource)
                .bucket(targetBucketAndPath[0])
                .object(getObjectName(targetBucketAndPath[1]))
                .build();
        try {
            minioClient.copyObject(copyObjectArgs);
            minioClient.removeObject(RemoveObjectArgs.builder().bucket(originalBucketAndPath[0])
                    .object(getObjectName(originalBucketAndPath[1])).build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Copies one object; neither path is checked before the copy.
     */
    public void copy(String originalPath, String targetPath) {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopySource copySource = CopySource.builder().bucket(originalBucketAndPath[0])
                .object(getObjectName(originalBucketAndPath[1]))
                .build();
        CopyObjectArgs copyObjectArgs = CopyObjectArgs.builder().source(copySource)
                .bucket(targetBucketAndPath[0])
                .object(getObjectName(targetBucketAndPath[1]))
                .build();
        try {
            minioClient.copyObject(copyObjectArgs);
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Same steps as rename: copy one object, then remove the source.
     */
    public void move(String originalPath, String targetPath) {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopySource copySource = CopySource.builder().bucket(originalBucketAndPath[0])
                .object(getObjectName(originalBucketAndPath[1]))
                .build();
        CopyObjectArgs copyObjectArgs = CopyObjectArgs.builder().source(copySource)
                .bucket(targetBucketAndPath[0])
                .object(getObjectName(targetBucketAndPath[1]))
                .build();
        try {
            minioClient.copyObject(copyObjectArgs);
            minioClient.removeObject(RemoveObjectArgs.builder().bucket(originalBucketAndPath[0])
                    .object(getObjectName(originalBucketAndPath[1])).build());
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Uses find(), so the pattern may match anywhere in "bucket/object". For example the regex
     * \.txt$ keeps "bkt/docs/a.txt" and drops "bkt/docs/b.csv". Directory entries are filtered the
     * same way.
     */
    public static List<FileBean> toFileBeans(String bucket, String objectName,
                                             Iterable<Result<Item>> iterable, Pattern pattern) {
        List<FileBean> fileBeans = new LinkedList<>();
        try {
            for (Iterator<Result<Item>> iterator = iterable.iterator(); iterator.hasNext(); ) {
                Item item = iterator.next().get();
                boolean directory = item.isDir();
                long size = item.size();
                long lastModifiedTime = 0L;
                if (objectName.equals(item.objectName())) {
                    continue;
                }
                String name = bucket + "/" + item.objectName();
                if (name.endsWith("/")) {
                    directory = true;
                }
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    FileBean fileBean = new FileBean(name, directory, size, lastModifiedTime);
                    fileBeans.add(fileBean);
                }
            }
            return fileBeans;
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Reports the account name from the auth settings, not the access key the client uses.
     */
    public String getCurrentUser() {
        return connectionSettings.getAccountName();
    }
}
