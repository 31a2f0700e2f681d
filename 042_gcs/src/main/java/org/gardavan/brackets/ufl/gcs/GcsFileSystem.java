/*
 * Treats a slash-separated path of the form /bucket/object as a location in Google Cloud Storage
 * and carries out the FileSystem operations on buckets and objects. The constructor picks the
 * OAuth2 connection settings out of the parameter list, and open() turns their credential JSON
 * into the shared Storage client that the other operations use, so open() must run first. Most
 * operations split their path with parseBucketAndPath and getBlobName before calling the client.
 * Zero-length objects, such as the trailing-slash markers that mkDirs creates, are reported as
 * directories.
 */
package org.gardavan.brackets.ufl.gcs;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.CopyRequest;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

public class GcsFileSystem implements FileSystem {

    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    protected OAuth2AuthSettings connectionSettings;

    /**
     * Set by open() and cleared by close(); while it is null, any storage call fails with
     * NullPointerException.
     */
    protected Storage storage;

    public GcsFileSystem(List<Parameterization> parameters, AuthSettingsService authSettingsService) {
        initialize(parameters, authSettingsService);
    }

    /**
     * Takes the first parameterization named connectionSettings, which must be a GroupParameter or
     * the cast fails. If none matches, connectionSettings stays null and open() cannot build
     * credentials.
     */
    protected void initialize(List<Parameterization> parameterizations, AuthSettingsService authSettingsService) {
        for (Parameterization parameterization : parameterizations) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                this.connectionSettings = ConfigurationUtils.readConnectionSettings(connSettings, authSettingsService);
                break;
            }
        }
    }

    @Override
    public void open() throws IOException {
        // The access token is parsed as a credential JSON document with its newlines removed, and
        // the credentials are scoped to cloud-platform before the client is built.
        String json = connectionSettings.getAccessToken().replaceAll("\n", "");
        InputStream inputStream = IOUtils.toInputStream(json, "utf-8");
        // 设置认证信息
        GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream)
                .createScoped("https://www.googleapis.com/auth/cloud-platform");
        // 初始化 Storage 对象
        storage = StorageOptions.newBuilder()
                .setCredentials(credentials)
                .build()
                .getService();
    }

    @Override
    public void close() {
        if (storage != null) {
            storage = null;
            return;
        }
    }

    /**
     * Chooses one of three listings. Path "/" has an empty bucket and lists every bucket. A
     * bucket-only path lists the top level of that bucket. A deeper path such as "/bkt/dir/"
     * fetches every object in bkt and lets toFileBeans keep only the direct children of dir/.
     */
    @Override
    public List<FileBean> list(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        if (bucketName.isEmpty()) {
            Page<Bucket> bucketPage = storage.list();
            return toFileBeans(bucketPage);
        } else if (!"/".equals(blobName) && !blobName.isEmpty()) {
            Page<Blob> blobPage = storage.list(bucketName);
            return toFileBeans(path, bucketName, blobName, blobPage, null);
        } else {
            Page<Blob> blobPage = storage.list(bucketName, Storage.BlobListOption.currentDirectory());
            return toFileBeans(path, bucketName, "", blobPage, null);
        }
    }

    /**
     * Splits off the first segment after an optional leading slash as the bucket and keeps the
     * rest, with its leading slash, as the object part. Examples: "/bkt/a/b.txt" gives {"bkt",
     * "/a/b.txt"}, "bkt" gives {"bkt", "/"}, and "/" gives {"", "/"}. The path must not be empty,
     * because charAt(0) is read directly.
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
        return segs;
    }

    /**
     * Drops one leading slash, so "/a/b.txt" becomes "a/b.txt" and "/" becomes the empty name that
     * callers treat as bucket level. parseBucketAndPath never returns an empty object part, so
     * charAt(0) is safe here.
     */
    protected String getBlobName(String path) {
        int start = 0, end = path.length();
        if (path.charAt(0) == '/') {
            start = 1;
        }
        return path.substring(start, end);
    }

    protected List<FileBean> toFileBeans(Page<Bucket> bucketPage) {
        List<FileBean> fileBeans = new LinkedList<>();
        for (Bucket bucket : bucketPage.getValues()) {
            // Each bucket becomes a directory entry of the form /name/ with zero size and
            // timestamp.
            String path = String.format("/%s/", bucket.getName());
            FileBean fileBean = new FileBean(path, true, 0, 0);
            fileBeans.add(fileBean);
        }
        return fileBeans;
    }

    /**
     * Entries must pass the self check, the direct-child check, the optional regex and the
     * currentDirectory substring check, so the result can be empty.
     */
    protected List<FileBean> toFileBeans(String parentPath, String bucketName, String currentDirectory, Page<Blob> blobPage, Pattern pattern) {
        List<FileBean> fileBeans = new LinkedList<>();
        for (Blob blob : blobPage.getValues()) {
            String path = String.format("/%s/%s", bucketName, blob.getName());
            // This skips the listed directory itself, such as the dir/ marker when listing
            // /bkt/dir/.
            if (parentPath.equals(path)) {
                continue;
            }
            // With parentPath /bkt/dir/, dir/a.txt leaves ["a.txt"] and is kept. dir/sub/ leaves
            // ["sub"], because split drops the trailing empty string, and is kept. dir/sub/b.txt
            // leaves ["sub","b.txt"] and is skipped. A path without parentPath keeps its leading
            // slash, so name[1] is the bucket name and that entry is skipped.
            String[] name = path.replaceFirst(Pattern.quote(parentPath), "").split("/");
            if (name.length > 1 && StringUtils.isNotEmpty(name[1])) {
                continue;
            }
            boolean directory = blob.isDirectory();
            long lastModified = 0;
            long size = blob.getSize();
            // A zero-size object counts as a directory and keeps lastModified at 0.
            if (size == 0) {
                directory = true;
            } else {
                lastModified = blob.getUpdateTime();
            }

            FileBean fileBean = new FileBean(path, directory, size, lastModified);
            if (null != pattern) {
                Matcher matcher = pattern.matcher(blob.getName());
                if (!matcher.find()) {
                    continue;

                }
            }

            // An empty currentDirectory, as passed for bucket-level listings, turns this check
            // off.
            if (!currentDirectory.isEmpty() && !blob.getName().contains(currentDirectory)) {
                continue;

            }
            fileBeans.add(fileBean);
        }
        return fileBeans;
    }

    /**
     * Makes the same three-way choice as list(path). The regex is compiled before any storage call
     * and is not used when listing buckets; it must be found in the object name, not match it in
     * full.
     */
    @Override
    public List<FileBean> list(String path, String pattern) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        Pattern p = Pattern.compile(pattern);
        if (bucketName.isEmpty()) {
            Page<Bucket> bucketPage = storage.list();
            return toFileBeans(bucketPage);
        } else if ("/".equals(blobName) || blobName.isEmpty()) {
            Page<Blob> blobPage = storage.list(bucketName, Storage.BlobListOption.currentDirectory());
            return toFileBeans(path, bucketName, "", blobPage, p);
        } else {
            Page<Blob> blobPage = storage.list(bucketName);
            return toFileBeans(path, bucketName, blobName, blobPage, p);
        }
    }

    @Override
    public FileBean getFileAttribute(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        // A bucket-level path returns the bare bucket name as a directory, without the slashes
        // that list adds around it. Otherwise the object path is rebuilt as /bucket/name. A
        // missing bucket or object throws FileNotFoundException.
        if ("/".equals(blobName) || blobName.isEmpty()) {
            Bucket bucket = storage.get(bucketName);
            if (null == bucket) {
                throw new FileNotFoundException(String.format("The bucket '%s' does not exist!", path));
            }
            return new FileBean(bucket.getName(), true, 0, 0);
        } else {
            BlobId blobId = BlobId.of(bucketName, blobName);
            Blob blob = storage.get(blobId);
            if (null == blob) {
                throw new FileNotFoundException(String.format("The blob '%s' does not exist!", path));
            }
            blobName = String.format("/%s/%s", bucketName, blob.getName());

            boolean directory = blob.isDirectory();
            long lastModified = 0;
            long size = blob.getSize();
            if (size == 0) {
                directory = true;
            } else {
                lastModified = blob.getUpdateTime();
            }

            return new FileBean(blobName, directory, size, lastModified);
        }
    }

    @Override
    public void mkDirs(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        // Forces a trailing slash, so "/bkt/a/b" becomes marker "a/b/". An empty name stays empty,
        // since lastIndexOf and length-1 are both -1.
        if (blobName.lastIndexOf("/") != blobName.length() - 1) {
            blobName = blobName + "/";
        }
        // A missing bucket is created, so mkDirs("/newbkt") creates only the bucket.
        Bucket bucket = storage.get(bucketName);
        if (null == bucket) {
            storage.create(Bucket.of(bucketName));
        }
        if ("/".equals(blobName) || blobName.isEmpty()) {
            return;
        } else {
            BlobId blobId = BlobId.of(bucketName, blobName);
            BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
            // The directory is kept as a zero-byte object whose name ends with a slash.
            storage.create(blobInfo, new byte[0]);
        }
    }

    @Override
    public void delete(String path, boolean recursive) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        // Bucket-level paths are ignored, so buckets are never removed here.
        if ("/".equals(blobName) || blobName.isEmpty()) {
            return;
        } else {
            BlobId blobId = BlobId.of(bucketName, blobName);
            if (recursive) {
                // For "/bkt/dir" this deletes every object under "dir/" and then the object named
                // dir itself.
                for (Blob blob : storage.list(bucketName, Storage.BlobListOption.prefix(blobName.endsWith("/") ? blobName : blobName + "/")).iterateAll()) {
                    blob.delete();
                }
                storage.delete(blobId);
            } else {
                // 判断当前节点路径如果是文件则直接删除，
                List<FileBean> fileBeans = list(path);
                // The delete only happens when list(path) returns at most one entry; two or more
                // throw IOException and leave everything in place.
                if (null == fileBeans || fileBeans.size() <= 1) {
                    storage.delete(blobId);
                } else {
                    throw new IOException(String.format("The directory '%s' is not empty!", path));
                }

            }
        }
    }

    @Override
    public boolean exists(String path) {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = bucketAndPath[1];
        if (blobName.charAt(0) == '/') {
            // 去掉左侧的“/”
            blobName = blobName.substring(1);
        }
        if ("/".equals(blobName) || blobName.isEmpty()) {
            Bucket bucket = storage.get(bucketName);
            if (null == bucket) {
                return false;
            }
            return true;
        } else {
            BlobId blobId = BlobId.of(bucketName, blobName);
            Blob blob = storage.get(blobId);
            if (null == blob) {
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = bucketAndPath[1];
        if (blobName.charAt(0) == '/') {
            // 去掉左侧的“/”
            blobName = blobName.substring(1);
        }
        // First probes the trailing-slash marker, so "/bkt/a/b" checks "a/b/". If the marker is
        // absent but "a/b" exists, the path is a plain file and the result is false. If neither
        // exists, FileNotFoundException is thrown. A bucket-level name stays empty and is a
        // directory without any lookup.
        if (blobName.lastIndexOf("/") != blobName.length() - 1) {
            blobName = blobName + "/";
        }
        if ("/".equals(blobName) || blobName.isEmpty()) {
            return true;
        } else {
            BlobId blobId = BlobId.of(bucketName, blobName);
            Blob blob = storage.get(blobId);
            if (blob == null) {
                if (storage.get(BlobId.of(bucketName, StringUtils.removeEnd(blobName, "/"))) != null) {
                    return false;
                }
                throw new FileNotFoundException(String.format("The blob directory '%s' is not exits !", path));
            }
            long size = blob.getSize();
            if (size == 0) {
                return true;
            }
            return blob.isDirectory();
        }
    }

    /**
     * Copies the single object and then deletes the source recursively, the same steps as move.
     */
    @Override
    public void rename(String originalPath, String targetPath) throws IOException {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopyRequest copyRequest = CopyRequest.of(originalBucketAndPath[0],
                getBlobName(originalBucketAndPath[1]),
                BlobId.of(targetBucketAndPath[0], getBlobName(targetBucketAndPath[1])));
        // getResult() waits for the copy to finish, so the source is deleted only after the target
        // has been written.
        storage.copy(copyRequest).getResult();
        delete(originalPath, true);
    }

    @Override
    public void copy(String originalPath, String targetPath) {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopyRequest copyRequest = CopyRequest.of(originalBucketAndPath[0],
                getBlobName(originalBucketAndPath[1]),
                BlobId.of(targetBucketAndPath[0], getBlobName(targetBucketAndPath[1])));
        storage.copy(copyRequest).getResult();
    }

    @Override
    public void move(String originalPath, String targetPath) throws IOException {
        String[] originalBucketAndPath = parseBucketAndPath(originalPath);
        String[] targetBucketAndPath = parseBucketAndPath(targetPath);
        CopyRequest copyRequest = CopyRequest.of(
                originalBucketAndPath[0],
                getBlobName(originalBucketAndPath[1]),
                BlobId.of(targetBucketAndPath[0], getBlobName(targetBucketAndPath[1])));
        storage.copy(copyRequest).getResult();
        delete(originalPath, true);
    }

    /**
     * Reads the whole stream into memory and uploads it as one object, creating the bucket first
     * if it is missing. A bucket-level path returns without reading the stream. An IOException is
     * rethrown as BracketRuntimeException.
     */
    public void writeFile(String filePath, InputStream inputStream) {
        Validate.notEmpty(filePath, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(filePath);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        Bucket bucket = storage.get(bucketName);
        if (null == bucket) {
            storage.create(Bucket.of(bucketName));
        }
        if ("/".equals(blobName) || blobName.isEmpty()) {
            return;
        } else {
            BlobInfo blobInfo = BlobInfo.newBuilder(BlobId.of(bucketName, blobName)).build();
            try {
                storage.create(blobInfo, IOUtils.toByteArray(inputStream));
            } catch (IOException e) {
                throw new BracketRuntimeException(e);
            }
        }
    }

    /**
     * Loads the whole object into memory; a missing object gives a BracketRuntimeException that
     * wraps FileNotFoundException.
     */
    public InputStream getInputStream(String path) {
        Validate.notEmpty(path, "path is empty!");
        String[] bucketAndPath = parseBucketAndPath(path);
        String bucketName = bucketAndPath[0];
        String blobName = getBlobName(bucketAndPath[1]);
        BlobId blobId = BlobId.of(bucketName, blobName);
        Blob blob = storage.get(blobId);
        if (null == blob) {
            throw new BracketRuntimeException(new FileNotFoundException(String.format("The blob '%s' does not exist!", path)));
        }
        return new ByteArrayInputStream(blob.getContent());
    }
}
