/*
 * Implements the FileSystem contract on MongoDB GridFS, where the first segment of a path picks
 * the bucket and the rest, starting with '/', is the stored file name. The constructor reads the
 * connection and chunk-size parameters and builds a descriptive URI. open must run before any file
 * call, because every lookup goes through the database handle it sets; close releases that handle.
 * GridFS has no native directories, so directories are placeholder files whose metadata holds
 * directory=true, and listing, deletion and existence checks rebuild the tree from regex matches
 * on file names. A bucket root, which is "/" after the bucket, is treated as a directory that
 * always exists.
 */
package org.gardavan.brackets.ufl.gridfs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.bson.Document;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.util.io.PathUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public class GridFsFileSystem implements FileSystem {
    public static final String FS_TYPE = "gridfs";
    public static final String PARAM_CHUNK_SIZE = "chunkSize";
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    /**
     * Metadata key that marks directory placeholders; its value is stored as the string "true",
     * and the key's own text is also the placeholder's byte content.
     */
    public static final String MK_DIRECTORY = "directory";

    protected BracketDBConnectionSettings dbConnectionSettings;
    protected URI uri;
    /**
     * Defaults to 1048576 bytes and can be overridden by the chunkSize parameter; it reaches
     * GridFS only when directory placeholders are written in createDirectory.
     */
    protected int chunkSize = 1048576;
    protected MongoClient mongoClient;
    protected MongoDatabase mongoDatabase;

    /**
     * Rejects an empty parameter list, then reads the parameters and builds the URI. The
     * connectionSettings parameter must be present because buildURI dereferences the settings it
     * yields. A malformed URI is rethrown as IllegalArgumentException, and no connection is made
     * here.
     */
    public GridFsFileSystem(List<Parameterization> propParams,
                            AuthSettingsService authSettingsService) {
        Validate.notEmpty(propParams, "propParams is empty!");

        initialize(propParams, authSettingsService);
        try {
            this.uri = buildURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Build uri failed!", e);
        }
    }

    protected void initialize(List<Parameterization> parameterizations,
                              AuthSettingsService authSettingsService) {
        // Unrecognised names are ignored, and a later duplicate of either name overwrites the
        // earlier value; the casts assume connectionSettings is a group and chunkSize a single
        // value.
        for (Parameterization parameterization : parameterizations) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                dbConnectionSettings = DBConfigurationUtils
                        .readConnectionSettings((GroupParameter) parameterization, authSettingsService);
            } else if (parameterization.getName().equals(PARAM_CHUNK_SIZE)) {
                String v = ((Parameter) parameterization).getValue();
                chunkSize = DataTypeUtils.intValue(v);
            }
        }
    }

    protected URI buildURI() throws URISyntaxException {
        StringBuilder sbud = new StringBuilder();
        sbud.append(FS_TYPE).append("://");
        if (dbConnectionSettings.getAuthSettings() != null) {
            CommonAuthSettings commonAuthSettings = (CommonAuthSettings) dbConnectionSettings.getAuthSettings();
            sbud.append(commonAuthSettings.getAccountName());
            sbud.append("@");
        }
        sbud.append(dbConnectionSettings.getAddress());
        if (dbConnectionSettings.getPort() != 27017) {
            sbud.append(":");
            sbud.append(dbConnectionSettings.getPort());
        }

        sbud.append("/").append(dbConnectionSettings.getDbName());
        return new URI(sbud.toString());
    }

    @Override
    public URI getURI() {
        return uri;
    }

    /**
     * Parses an XML configuration stream into parameters of the kind initialize reads; an
     * XmlAccessException becomes IllegalArgumentException.
     */
    protected List<Parameterization> loadParameters(InputStream configStream) {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        XmlParameterAccessor parameterAccessor = new XmlParameterAccessor();
        documentFormater.setFormater(parameterAccessor);
        try {
            documentFormater.importObject(configStream);
        } catch (XmlAccessException e) {
            throw new IllegalArgumentException("Invalid config stream!", e);
        }
        return parameterAccessor.getParameters();
    }

    /**
     * A second call while connected does nothing. The connection URL, password included, is
     * assembled from the settings, and the database handle uses the same dbName that appears in
     * the URI.
     */
    @Override
    public synchronized void open() throws IOException {
        if (mongoClient != null) {
            return;
        }
        String url = DBConfigurationUtils.makeUrl(dbConnectionSettings.getUrl(), dbConnectionSettings.getAddress(),
                dbConnectionSettings.getPort(), dbConnectionSettings.getDbName(), dbConnectionSettings.getAccountName(), dbConnectionSettings.getPassword());
        mongoClient = MongoClients.create(url);
        mongoDatabase = mongoClient.getDatabase(dbConnectionSettings.getDbName());
    }

    /**
     * Clearing both fields lets a later open reconnect, and calling close when not open does
     * nothing.
     */
    @Override
    public synchronized void close() throws IOException {
        if (mongoClient != null) {
            mongoDatabase = null;
            mongoClient.close();
            mongoClient = null;
        }
    }

    // The first path segment names the GridFS bucket.
    protected String getBucket(String path) {
        // A leading slash is skipped, so "/docs/a/b.txt" and "docs/a/b.txt" both give "docs", and
        // "/docs" also gives "docs"; an empty path fails at charAt(0).
        int offset = 0;
        if (path.charAt(0) == '/') {
            offset = 1;
        }
        int index = path.indexOf('/', offset);
        if (index == -1) {
            return path.substring(offset);
        }
        return path.substring(offset, index);
    }

    /**
     * A new bucket object is made on each call, and it needs mongoDatabase, so open must already
     * have run.
     */
    private GridFSBucket getGridFsBucket(String path) {
        String bucket = getBucket(path);
        return GridFSBuckets.create(mongoDatabase, bucket);
    }

    protected GridFSFindIterable findFile(String path) {
        return findFile(getGridFsBucket(path), path);
    }

    /**
     * Matches the exact stored name, so "/docs/a.txt" looks up filename "/a.txt" in bucket docs;
     * several GridFS revisions of one name can match.
     */
    protected GridFSFindIterable findFile(GridFSBucket gridFSBucket, String path) {
        path = getPathWithoutBucket(path);
        return gridFSBucket.find(new Document("filename", path));
    }

    /**
     * Drops one trailing slash, so "/docs/a/" and "/docs/a" address the same entry; "/" is kept,
     * and only a single slash is removed.
     */
    protected String correctPath(String path) {
        if (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public boolean exists(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        path = correctPath(path);

        GridFSFindIterable gridFsIter = findFile(path);
        // A bucket root has no stored entry, so "/docs" reports true without running the query.
        return getPathWithoutBucket(path).length() == 1 || gridFsIter.iterator().hasNext();
    }

    @Override
    public FileBean getFileAttribute(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        path = correctPath(path);

        GridFSFindIterable gridFsIter = findFile(path);
        try {
            // Only the first match is used when several revisions share the name.
            if (gridFsIter.iterator().hasNext()) {
                GridFSFile file = gridFsIter.iterator().next();
                return new FileBean(path, isDirectory(file.getMetadata()), file.getLength(),
                        file.getUploadDate().getTime());
            }
        } catch (Throwable t) {
            t.getMessage();
        }
        // Reached when nothing matched: a bucket root becomes a directory bean with zero size and
        // time, and any other path is reported missing.
        if (getPathWithoutBucket(path).length() == 1) {
            return new FileBean(path, true, 0, 0);
        }
        throw new FileNotFoundException(path);
    }


    /**
     * Only a metadata value that Boolean.valueOf reads as true marks a directory; missing
     * metadata, a missing key or any other string means a plain file, and a non-string value under
     * the key makes getString throw ClassCastException.
     */
    protected boolean isDirectory(Document meta) {
        if (meta == null) {
            return false;
        }
        String v = meta.getString(MK_DIRECTORY);
        if (v == null) {
            return false;
        }
        boolean b = Boolean.valueOf(v);
        return b;
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        path = correctPath(path);

        FileBean fb = getFileAttribute(path);
        return fb.isDirectory();
    }

    @Override
    public InputStream openDownloadStream(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        path = correctPath(path);
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);

        // Directory placeholders and missing names both give FileNotFoundException, so callers
        // never receive a placeholder's bytes.
        if (gridFsIter.iterator().hasNext()) {
            GridFSFile file = gridFsIter.iterator().next();
            if (!isDirectory(file.getMetadata())) {
                return gridFSBucket.openDownloadStream(file.getObjectId());
            }
        }
        throw new FileNotFoundException(path);
    }

    @Override
    public OutputStream openUploadStream(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        path = correctPath(path);
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);

        // All matches are checked before any is deleted, so a path naming a directory fails with
        // nothing removed; otherwise every existing revision is deleted and a new upload stream
        // opens under the name without the bucket.
        List<GridFSFile> existing = new LinkedList<>();
        for (GridFSFile file : gridFsIter) {
            if (isDirectory(file.getMetadata())) {
                throw new FileNotFoundException(path);
            }
            existing.add(file);
        }
        for (GridFSFile file : existing) {
            gridFSBucket.delete(file.getObjectId());
        }
        return gridFSBucket.openUploadStream(getPathWithoutBucket(path));
    }

    @Override
    public void uploadStream(String path, InputStream inputStream) {
        path = correctPath(path);
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        String filePath = getPathWithoutBucket(path);

        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);
        // Each iterator() call re-runs the query, so the loop keeps deleting the first remaining
        // match, directory placeholders included, until none is left.
        while (gridFsIter.iterator().hasNext()) {
            GridFSFile file = gridFsIter.iterator().next();
            gridFSBucket.delete(file.getObjectId());
        }

        gridFSBucket.uploadFromStream(filePath, inputStream);
    }

    @Override
    public void delete(String path, boolean recursive) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        path = correctPath(path);
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);
        // Each iterator() call re-runs the find, so plain-file matches are deleted one at a time
        // until none remain.
        while (gridFsIter.iterator().hasNext()) {
            GridFSFile file = gridFsIter.iterator().next();
            if (isDirectory(file.getMetadata())) {
                // Without recursive, any entry named under path + "/" counts as a child and aborts
                // the delete with IOException before anything is removed.
                if (!recursive) {
                    Document childFilter = new Document("filename",
                            new Document("$regex", "^" + Pattern.quote(getPathWithoutBucket(path) + "/")));
                    if (gridFSBucket.find(childFilter).iterator().hasNext()) {
                        throw new IOException("Directory is not empty: " + path);
                    }
                }
                // Removes the directory entry and everything beneath it: for "/a" the pattern
                // matches "/a" and "/a/b/c" but not "/ab". The iterable is replaced, so the next
                // loop check queries this subtree again and finds it empty.
                Document filter = new Document("filename",
                        new Document("$regex", "^" + Pattern.quote(getPathWithoutBucket(path)) + "(/.*)?$"));
                gridFsIter = gridFSBucket.find(filter);
                for (GridFSFile gridFSFile : gridFsIter) {
                    gridFSBucket.delete(gridFSFile.getObjectId());
                }
            } else {
                gridFSBucket.delete(file.getObjectId());
            }
        }
    }

    @Override
    public void mkDirs(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        path = correctPath(path);
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        path = getPathWithoutBucket(path);
        if (path.length() == 1) {
            return;
        }
        innerMkDirs(gridFSBucket, path);
    }

    // Strips the bucket segment; the rest is the file name stored in the bucket.
    protected String getPathWithoutBucket(String path) {
        // For "/docs/a/b.txt" the result is "/a/b.txt"; with no second slash, as in "/docs", the
        // result is "/", which callers treat as the bucket root.
        int offset = 0;
        if (path.charAt(0) == '/') {
            offset = 1;
        }
        int index = path.indexOf('/', offset);
        if (index != -1) {
            return path.substring(index);
        }
        return "/";
    }

    /**
     * The parent path is handled before the placeholder is written, so ancestors are created
     * before descendants, and recursion ends at a path of length one. An existing entry under the
     * name, file or directory, stops the work for that path and its ancestors.
     */
    protected void innerMkDirs(GridFSBucket gridFSBucket, String path) throws IOException {
        if (path.length() == 1) {
            return;
        }
        GridFSFindIterable gridFsIter = findFile(gridFSBucket, path);
        if (!gridFsIter.iterator().hasNext()) {
            String parentPath = PathUtils.getParentPath(path);
            innerMkDirs(gridFSBucket, parentPath);
            createDirectory(gridFSBucket, path);
        }
    }

    // Directories are stored as small placeholder files flagged in their metadata.
    protected void createDirectory(GridFSBucket gridFSBucket, String path) {
        // The metadata is {"directory":"true"} with a string value, which is what isDirectory
        // reads; the stored bytes are the text "directory" in the platform default charset.
        GridFSUploadOptions uploadOptions = new GridFSUploadOptions();
        uploadOptions.chunkSizeBytes(chunkSize);
        String json = String.format("{\"%s\":\"true\"}", MK_DIRECTORY);
        uploadOptions.metadata(Document.parse(json));
        InputStream is = new ByteArrayInputStream(MK_DIRECTORY.getBytes());
        gridFSBucket.uploadFromStream(path, is, uploadOptions);
    }

    @Override
    public List<FileBean> list(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        path = correctPath(path);

        List<FileBean> fileBeans = new LinkedList<>();
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        path = getPathWithoutBucket(path);

        // Matches direct children only: for "/a" the pattern is the quoted "/a/" followed by one
        // or more non-slash characters, so "/a/x" matches but "/a/x/y" does not; for the bucket
        // root the prefix is just "/".
        Document filter = new Document("filename", new Document("$regex", "^" + Pattern.quote(path.length() == 1 ? path : path + "/") + "[^/]+$"));
        GridFSFindIterable gridFsIter = gridFSBucket.find(filter);

        for (GridFSFile file : gridFsIter) {
            // Full paths are rebuilt as "/" + bucket + stored name, so bucket docs and name "/a/x"
            // give "/docs/a/x".
            fileBeans.add(new FileBean(String.format("/%s%s", gridFSBucket.getBucketName(), file.getFilename()), isDirectory(file.getMetadata()), file.getLength(), file.getUploadDate().getTime()));
        }
        return fileBeans;
    }

    @Override
    public List<FileBean> list(String path, String pattern) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        Validate.notEmpty(pattern, "pattern is empty!");

        path = correctPath(path);

        List<FileBean> fileBeans = new LinkedList<>();
        GridFSBucket gridFSBucket = getGridFsBucket(path);
        path = getPathWithoutBucket(path);

        // The caller's pattern goes in unquoted, inside a non-capturing group anchored to the end,
        // so it is a regular expression over the name after the directory prefix; if it allows
        // '/', it also matches entries at deeper levels.
        Document filter = new Document("filename", new Document("$regex", "^" + Pattern.quote(path.length() == 1 ? path : path + "/") + "(?:" + pattern + ")$"));
        GridFSFindIterable gridFsIter = gridFSBucket.find(filter);

        for (GridFSFile file : gridFsIter) {
            fileBeans.add(new FileBean(String.format("/%s%s", gridFSBucket.getBucketName(), file.getFilename()), isDirectory(file.getMetadata()), file.getLength(), file.getUploadDate().getTime()));
        }
        return fileBeans;
    }
}
