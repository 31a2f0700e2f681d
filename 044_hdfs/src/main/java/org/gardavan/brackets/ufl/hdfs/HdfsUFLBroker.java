/*
 * Connects to HDFS through Hadoop's FileSystem API and maps each UFL to an HDFS path by putting
 * the broker's base directory in front of the UFL path. initialize() reads the property parameters
 * into a Hadoop Configuration and a connection URL, then opens one FileSystem. Every method here,
 * and every HdfsUFLFile or HdfsUFLDirectory it returns, uses that FileSystem. destroy() closes it
 * and allows a later initialize(). The inner* methods override the base broker's hooks for
 * checking, creating, opening, deleting and listing entries; rename, copy and move work on the
 * file system directly.
 */
package org.gardavan.brackets.ufl.hdfs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.security.UserGroupInformation;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFileBroker;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.lang.util.ReflectionUtils;

public class HdfsUFLBroker extends AbstractUniformFileBroker {
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_PORT = "port";
    public static final String PARAM_PROPS = "props";
    public static final String PARAM_CONF_FILES = "confFiles";
    public static final String FS_TYPE = "hdfs";
    public static final String FS_MODE_DEFAULT = "standAlone";

    /**
     * Built fresh in readParameters, so it stays null until initialize() has run.
     */
    protected Configuration conf;

    protected String connUrl;
    protected URI uri;
    /**
     * Non-null exactly between initialize() and destroy(), and both methods test this.
     */
    protected FileSystem fileSystem;
    protected String currentUser;

    public HdfsUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
    }

    /**
     * Strips one trailing slash but leaves a lone "/" alone: "/a/b/" becomes "/a/b", and "/" stays
     * "/".
     */
    protected String correctPath(String path) {
        if (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }

        return path;
    }

    protected void readParameters() {
        // The false argument stops Hadoop from loading its default resources, so only the conf
        // files and properties given here shape the configuration.
        conf = new Configuration(false);
        resetClassLoader(conf);

        Map<String, String> propMap = new HashMap<String, String>();
        for (Parameterization parameterization : propParams) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                // The map built from connectionSettings replaces the current map; it is not merged
                // with it.
                propMap = readConnectionSettings((GroupParameter) parameterization);
            } else {
                if (parameterization.getName().equals(PARAM_CONF_FILES)) {
                    Map<String, InputStream> propStreams = ConfigurationUtils
                            .readPropStreams((TableParameter) parameterization);

                    for (InputStream configStream : propStreams.values()) {
                        // Each configuration stream is added as a Hadoop resource on the same
                        // conf.
                        conf.addResource(configStream);
                    }
                }
            }
        }

        StringBuilder connUrl = new StringBuilder("hdfs://");
        connUrl.append(propMap.get(PARAM_ADDRESS));
        if (propMap.containsKey(PARAM_PORT)) {
            connUrl.append(":").append(propMap.get(PARAM_PORT));
        }
        this.connUrl = connUrl.toString();

        // Address and port are removed so that only the remaining entries are copied into conf as
        // Hadoop properties.
        propMap.remove(PARAM_ADDRESS);
        propMap.remove(PARAM_PORT);

        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            conf.set(entry.getKey(), entry.getValue());
        }
    }

    protected void resetClassLoader(Configuration conf) {
        // Uses reflection to set Configuration's private classLoader field to the loader that
        // loaded this broker. Classes named in the configuration, such as the file system
        // implementation, are then loaded through that loader.
        Field field = ReflectionUtils.getField(Configuration.class,
                "classLoader");
        field.setAccessible(true);
        try {
            field.set(conf, getClass().getClassLoader());
        } catch (IllegalAccessException e) {

        }
    }

    @Override
    public synchronized void initialize(AuthSettingsService authSettingsService)
            throws IOException {
        // A second call while the file system is open does nothing. destroy() resets the field so
        // the broker can be initialized again.
        if (fileSystem != null) {
            return;
        }

        this.readParameters();

        // Binds the hdfs scheme to DistributedFileSystem by class name; that class is loaded
        // through the loader set in resetClassLoader.
        conf.set("fs.hdfs.impl",
                "org.apache.hadoop.hdfs.DistributedFileSystem");

        uri = URI.create(String.format("%s%s", connUrl, baseDir));

        // newInstance returns a FileSystem of its own rather than Hadoop's cached shared one, so
        // closing it in destroy() leaves other users untouched.
        fileSystem = FileSystem.newInstance(URI.create(connUrl), conf);

        try {
            // currentUser feeds the permission checks of the returned files. If the lookup fails
            // it stays null, and those checks then report the permissions for other users.
            currentUser = UserGroupInformation.getCurrentUser()
                    .getUserName();
        } catch (IOException e) {
        }
    }

    protected Map<String, String> readConnectionSettings(
            GroupParameter groupParameter) {
        Map<String, String> propMap = new HashMap<String, String>();
        // The address is read without a default and trimmed.
        propMap.put(PARAM_ADDRESS,
                groupParameter.getParameterValue(PARAM_ADDRESS).trim());

        String mode = groupParameter.getParameterValue(PARAM_MODE,
                FS_MODE_DEFAULT);
        // The port is read only in the default standAlone mode, and only when it is not blank. Any
        // other mode yields a URL with no port.
        if (FS_MODE_DEFAULT.equals(mode)) {
            Parameter portParameter = (Parameter) groupParameter
                    .getParameter(PARAM_PORT);
            if (portParameter != null && portParameter.getValue() != null
                    && !portParameter.getValue().isEmpty()) {
                propMap.put(PARAM_PORT, portParameter.getValue().trim());
            }
        }

        Parameterization param = groupParameter.getParameter(PARAM_PROPS);
        if (param != null) {
            // putAll overwrites existing keys, so a props entry named address or port replaces the
            // value set above.
            propMap.putAll(ConfigurationUtils.readProps(param));
        }
        return propMap;
    }

    public URI getURI() {
        return uri;
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        // The UFL path is appended to baseDir, so with baseDir "/data" and path "/x" the checked
        // path is "/data/x/".
        return fileSystem.exists(new Path(String.format("%s%s/", baseDir,
                ufl.getPath())));
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        FileStatus status = fileSystem.getFileStatus(new Path(String.format(
                "%s%s/", baseDir, ufl.getPath())));
        return status.isDirectory();
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        // A path of length 0 or 1, such as "/", creates nothing.
        if (ufl.getPath().length() > 1) {
            fileSystem.mkdirs(new Path(String.format("%s%s", baseDir,
                    ufl.getPath())));
        }
    }

    @Override
    protected UniformFile innerCreate(UFL ufl) throws IOException {
        // Missing parent directories are created first. correctPath drops the trailing slash from
        // the parent path before it becomes a UFL.
        if (!innerExist(new UFL(ufl.getBrokerUrl()
                + correctPath(ufl.getParentPath())))) {
            innerMkDirs(new UFL(ufl.getBrokerUrl()
                    + correctPath(ufl.getParentPath())));
        }

        Path filePath = new Path(String.format("%s%s", baseDir, ufl.getPath()));
        // Overwrite is true, so an existing file is replaced; closing the stream at once leaves an
        // empty file.
        FSDataOutputStream outputStream = fileSystem.create(filePath, true);
        outputStream.close();
        // The status is read back after creation, so the returned file carries the file system's
        // own size, times and owner.
        FileStatus status = fileSystem.getFileStatus(filePath);
        return new HdfsUFLFile(ufl, baseDir, status, fileSystem, currentUser);
    }

    @Override
    protected UniformFile innerOpen(UFL ufl) throws IOException {
        // getFileStatus throws FileNotFoundException for a missing path, so opening never yields a
        // wrapper for something that does not exist.
        FileStatus status = fileSystem.getFileStatus(new Path(String.format(
                "%s%s/", baseDir, ufl.getPath())));
        if (status.isDirectory()) {
            return new HdfsUFLDirectory(ufl, baseDir, status, fileSystem,
                    currentUser);
        }

        return new HdfsUFLFile(ufl, baseDir, status, fileSystem, currentUser);
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        // The delete is recursive, so a directory is removed with all its contents.
        return fileSystem.delete(new Path(path), true);
    }

    @Override
    public synchronized void destroy() throws IOException {
        if (fileSystem != null) {
            fileSystem.close();
            fileSystem = null;
        }
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        Path oldPath = new Path(String.format("%s%s", baseDir,
                original.getPath()));
        Path newPath = new Path(String.format("%s%s", baseDir, target.getPath()));
        // FileSystem.rename can report failure by returning false; that result is turned into an
        // unchecked BracketRuntimeException here.
        if (!fileSystem.rename(oldPath, newPath)) {
            throw new BracketRuntimeException("rename failed");
        }
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        Path oldPath = new Path(String.format("%s%s", baseDir,
                original.getPath()));
        Path newPath = new Path(String.format("%s%s", baseDir, target.getPath()));
        // The false flag keeps the source. move() below is the same copy with true, which deletes
        // the source once it is copied.
        FileUtil.copy(fileSystem, oldPath, fileSystem, newPath, false, fileSystem.getConf());
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        Path oldPath = new Path(String.format("%s%s", baseDir,
                original.getPath()));
        Path newPath = new Path(String.format("%s%s", baseDir, target.getPath()));
        FileUtil.copy(fileSystem, oldPath, fileSystem, newPath, true, fileSystem.getConf());
    }

    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        // Lists only the direct children of baseDir, not the tree below it.
        FileStatus[] statusList = getFileStatuses(pattern);

        List<UFL> files = new LinkedList<UFL>();
        for (int i = 0; i < statusList.length; i++) {
            // FILE keeps only files, DIRECTORY keeps only directories, and any other type keeps
            // both. Each UFL is this broker's url followed by the relative path that
            // UFLHelper.extractRelativePath derives from the child's path and baseDir.
            if (statusList[i].isDirectory() && fileType != FileType.FILE) {
                URI uri = statusList[i].getPath().toUri();
                String relativePath = UFLHelper.extractRelativePath(
                        uri.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            } else {
                if (fileType != FileType.DIRECTORY && !statusList[i].isDirectory()) {
                    URI uri = statusList[i].getPath().toUri();
                    String relativePath = UFLHelper.extractRelativePath(
                            uri.getPath(), baseDir);
                    UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                    files.add(ufl);
                }
            }
        }

        return files;
    }

    private FileStatus[] getFileStatuses(String pattern) throws IOException {
        FileStatus[] statusList;
        if (pattern != null) {
            PathFilter filter = new PatternPathFilter(pattern);
            // An empty baseDir means the file system root. A non-null pattern keeps only children
            // whose name matches it in full.
            statusList = fileSystem.listStatus(new Path(
                    baseDir.isEmpty() ? "/" : baseDir), filter);
        } else {
            statusList = fileSystem.listStatus(new Path(baseDir.isEmpty() ? "/"
                    : baseDir));
        }
        return statusList;
    }

    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern)
            throws IOException {
        FileStatus[] statusList = getFileStatuses(pattern);

        List<UniformFile> files = new LinkedList<UniformFile>();
        for (int i = 0; i < statusList.length; i++) {
            // Applies the same type rules as innerList, but wraps each child with the status the
            // listing already returned, so no further lookup is made per entry.
            if (statusList[i].isDirectory() && fileType != FileType.FILE) {
                URI uri = statusList[i].getPath().toUri();
                String relativePath = UFLHelper.extractRelativePath(
                        uri.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new HdfsUFLDirectory(ufl, baseDir,
                        statusList[i], fileSystem, currentUser);
                files.add(file);
            } else {
                if (fileType != FileType.DIRECTORY && !statusList[i].isDirectory()) {
                    URI uri = statusList[i].getPath().toUri();
                    String relativePath = UFLHelper.extractRelativePath(
                            uri.getPath(), baseDir);
                    UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                    UniformFile file = new HdfsUFLFile(ufl, baseDir,
                            statusList[i], fileSystem, currentUser);
                    files.add(file);
                }
            }
        }

        return files;
    }

}
