package org.gardavan.brackets.ufl.alluxio;

import alluxio.AlluxioURI;
import alluxio.client.file.FileOutStream;
import alluxio.client.file.FileSystem;
import alluxio.client.file.URIStatus;
import alluxio.conf.AlluxioConfiguration;
import alluxio.conf.AlluxioProperties;
import alluxio.conf.InstancedConfiguration;
import alluxio.conf.PropertyKey;
import alluxio.exception.AlluxioException;
import alluxio.exception.FileDoesNotExistException;
import alluxio.grpc.DeletePOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlluxioUFLBroker extends AbstractUniformFileBroker {
    protected static final Logger logger = LoggerFactory
        .getLogger(AlluxioUFLBroker.class);

    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_PORT = "port";
    public static final String PARAM_PROPS = "props";
    public static final String PARAM_USER_NAME = "userName";
    public static final String PARAM_CONF_FILES = "confFiles";
    public static final String FS_TYPE = "alluxio";

    protected AlluxioProperties alluxioProperties;
    protected String connUrl;
    protected URI uri;
    protected FileSystem fileSystem;
    protected String currentUser;

    public AlluxioUFLBroker(String url, String baseDir,
            List<Parameterization> propParams) {
        super(url, baseDir, propParams);
        // Order matters: both the connection URL and the Alluxio properties read the merged props,
        // and uri and currentUser need connUrl and alluxioProperties set first.
        Properties props = readParameters();
        buildConnUrl(props);
        buildAlluxioProps(props);
        uri = URI.create(String.format("%s%s", connUrl.toString(), baseDir));
        // The user name comes from the login-username property that readConnectionSettings sets;
        // file objects compare it with owners to choose which ACL actions to report.
        currentUser = alluxioProperties.get(PropertyKey.SECURITY_LOGIN_USERNAME)
            .toString();
    }

    /**
     * Drops one trailing slash unless the path is a single character, so "/a/b/" becomes "/a/b"
     * while "/" stays "/".
     */
    protected String correctPath(String path) {
        if (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        } else {
            return path;
        }
    }

    /**
     * Gathers properties from two kinds of parameter: loaded config-file streams and the
     * connection-settings group. Config files load in the order the table yields them, and a later
     * file's key replaces an earlier one.
     */
    protected Properties readParameters() {
        Map<String, String> propMap = new HashMap<>();
        Properties props = new Properties();
        for (Parameterization parameterization : propParams) {
            if (parameterization.getName().equals(PARAM_CONNECTION_SETTINGS)) {
                // If the connection-settings group appears more than once, only the last counts,
                // because the map is replaced rather than extended.
                propMap = readConnectionSettings((GroupParameter) parameterization);
            } else if (parameterization.getName()
                .equals(PARAM_CONF_FILES)) {
                Map<String, InputStream> propStreams = ConfigurationUtils
                    .readPropStreams((TableParameter) parameterization);
                for (InputStream configStream : propStreams.values()) {
                    try {
                        // A stream that fails to load is skipped, and the remaining files still
                        // load.
                        props.load(configStream);
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        // Connection settings are applied last, so they override the same keys from config files.
        return merge(props, propMap);
    }

    /**
     * Translates the group into Alluxio property names: address becomes the master hostname, port
     * the master RPC port, userName the login username. Free-form props are added last and can
     * override those three.
     */
    protected Map<String, String> readConnectionSettings(
            GroupParameter groupParameter) {
        Map<String, String> propMap = new HashMap<>();
        // The address value is trimmed without a null check, so this parameter must be present.
        propMap.put(PropertyKey.MASTER_HOSTNAME.getName(),
            groupParameter.getParameterValue(PARAM_ADDRESS).trim());

        Parameter portParameter = (Parameter) groupParameter
            .getParameter(PARAM_PORT);
        // Port is optional: null, a missing value or an empty value leaves the RPC port to
        // Alluxio's own configuration.
        if(portParameter != null && portParameter.getValue()!=null && !portParameter.getValue().isEmpty()){
            propMap.put(PropertyKey.MASTER_RPC_PORT.getName(),
                portParameter.getValue().trim());
        }

        portParameter = (Parameter) groupParameter
            .getParameter(PARAM_USER_NAME);
        // Unlike port, the user name value is trimmed without any presence check, so it must be
        // supplied.
        propMap.put(PropertyKey.SECURITY_LOGIN_USERNAME.getName(),
            portParameter.getValue().trim());

        Parameterization param = groupParameter.getParameter(PARAM_PROPS);
        if (param != null) {
            propMap.putAll(ConfigurationUtils.readProps(param));
        }
        return propMap;
    }


    /**
     * Copies each map entry into props, overwriting keys already there, and returns the same props
     * object modified in place.
     */
    protected Properties merge(Properties props, Map<String, String> propMap) {
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            props.setProperty(entry.getKey(), entry.getValue());
        }
        return props;
    }

    protected void buildConnUrl(Properties props) {
        StringBuilder connUrl = new StringBuilder(FS_TYPE + "://");
        connUrl.append(props.get(PropertyKey.MASTER_HOSTNAME.getName()));
        if (props.containsKey(PropertyKey.MASTER_RPC_PORT.getName())) {
            connUrl.append(":").append(props.get(PropertyKey.MASTER_RPC_PORT.getName()));
        }
        this.connUrl = connUrl.toString();
        // Plain address and port keys can only come from a config file; removing them keeps them
        // from reaching buildAlluxioProps as unrecognised property names.
        props.remove(PARAM_ADDRESS);
        props.remove(PARAM_PORT);
    }

    protected void buildAlluxioProps(Properties props) {
        // Starts from a copy of Alluxio's global configuration, so unset keys keep their global
        // values, and then overlays each merged property.
        alluxioProperties = alluxio.conf.Configuration.copyProperties();
        for (Map.Entry entry : props.entrySet()) {
            try {
                // A key Alluxio does not recognise, or a value that fails to parse into the key's
                // type, is logged at info level and skipped, so one bad entry does not stop
                // construction.
                PropertyKey propertyKey = PropertyKey
                    .fromString((String) entry.getKey());
                alluxioProperties.set(propertyKey, propertyKey.parseValue((String) entry.getValue()));
            }catch (RuntimeException r){
                // catch fromString exception.
                logger.info(r.getMessage(), r);
            }
        }
    }

    /**
     * Synchronized and idempotent: the first call builds the client from the prepared properties,
     * and later calls return at once until destroy() clears it. The AuthSettingsService argument
     * is not read; the user comes only from the login-username property.
     */
    @Override public synchronized void initialize(
        AuthSettingsService authSettingsService) throws IOException {
        if (fileSystem != null) {
            return;
        }
        AlluxioConfiguration alluxioConf = new InstancedConfiguration(
            this.alluxioProperties);
        fileSystem = FileSystem.Factory.create(alluxioConf);
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    protected boolean innerExist(UFL ufl) throws IOException {
        try {
            // The checked path is baseDir, then the UFL path, then a slash, e.g. /data and /a give
            // /data/a/.
            return fileSystem
                .exists(new AlluxioURI(String.format("%s%s/", baseDir, ufl.getPath())));
        }
        catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean innerIsDirectory(UFL ufl) throws IOException {
        URIStatus status = null;
        try {
            // A missing entry makes getStatus throw, so this reports an exception rather than
            // false for paths that do not exist.
            status = fileSystem
                .getStatus(new AlluxioURI(String.format("%s%s/", baseDir, ufl.getPath())));
            return status.isFolder();
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void innerMkDirs(UFL ufl) throws IOException {
        // A path of one character or less, the root, is not created.
        if (ufl.getPath().length() > 1) {
            try {
                String path = String.format("%s%s", baseDir, ufl.getPath());
                innerMkDirs(path);
            } catch (AlluxioException e) {
                throw new BracketRuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Creates missing ancestors recursively. When Alluxio reports a missing parent, the path up to
     * its last slash is created first and then this level is retried. E.g. /data/a/b with only
     * /data present: b fails, the recursion creates /data/a, then /data/a/b succeeds. Any other
     * AlluxioException is rethrown.
     */
    protected void innerMkDirs(String path) throws IOException, AlluxioException {
        try {
            fileSystem.createDirectory(new AlluxioURI(path));
        } catch (AlluxioException e) {
            if (e instanceof FileDoesNotExistException) {
                // create the missing parent first, then retry this level
                innerMkDirs(path.substring(0, path.lastIndexOf("/")));
                fileSystem.createDirectory(new AlluxioURI(path));
            } else {
                throw e;
            }
        }
    }

    @Override protected UniformFile innerCreate(UFL ufl) throws IOException {
        // The parent UFL is the broker URL plus the parent path without its trailing slash; it is
        // created with its ancestors only when it does not exist yet.
        if (!innerExist(
            new UFL(ufl.getBrokerUrl() + correctPath(ufl.getParentPath()))))
            innerMkDirs(
                new UFL(ufl.getBrokerUrl() + correctPath(ufl.getParentPath())));

        AlluxioURI filePath = new AlluxioURI(
            String.format("%s%s", baseDir, ufl.getPath()));
        try {
            // The file is created empty and its stream closed at once, which completes it in
            // Alluxio; content is written later through the returned object.
            FileOutStream outputStream = fileSystem.createFile(filePath);
            outputStream.close();
            // Status is read after the close, so the returned object carries the metadata of the
            // finished file.
            URIStatus status = fileSystem.getStatus(filePath);
            return new AlluxioUFLFile(ufl, baseDir, status.getFileInfo(),
                fileSystem, currentUser);
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    @Override protected UniformFile innerOpen(UFL ufl) throws IOException {
        URIStatus status = null;
        try {
            status = fileSystem
                .getStatus(new AlluxioURI(String.format("%s%s/", baseDir, ufl.getPath())));
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
        // Directories become AlluxioUFLDirectory and everything else AlluxioUFLFile, both sharing
        // this broker's client and user.
        if (status.isFolder())
            return new AlluxioUFLDirectory(ufl, baseDir, status.getFileInfo(),
                fileSystem, currentUser);
        else
            return new AlluxioUFLFile(ufl, baseDir, status.getFileInfo(),
                fileSystem, currentUser);
    }

    @Override
    protected boolean innerDelete(UFL ufl) throws IOException {
        String path = String.format("%s%s", baseDir, ufl.getPath());
        try {
            // Deletes recursively, so a directory goes with its contents; Alluxio errors,
            // including a missing path, are logged as warnings and returned as false instead of
            // thrown.
            fileSystem
                .delete(new AlluxioURI(path), DeletePOptions.newBuilder().setRecursive(true).build());
            return true;
        } catch (AlluxioException e) {
            logger.warn(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public synchronized void destroy() throws IOException {
        if (fileSystem != null) {
            // The client is cleared after closing, so a later initialize() can build a new one and
            // a second destroy() does nothing.
            fileSystem.close();
            fileSystem = null;
        }
    }

    @Override
    public void rename(UFL original, UFL target) throws IOException {
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        try {
            // Renames on the Alluxio side in one call, with both paths resolved against baseDir.
            fileSystem
                .rename(new AlluxioURI(originalPath), new AlluxioURI(targetPath));
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public void copy(UFL original, UFL target) throws IOException {
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        // Copies by streaming: it opens the source, creates an empty target through createFile,
        // reopens the target and writes the source stream into it from the start.
        UniformFile uniformFile = this.openFile(original);
        InputStream inputStream = uniformFile.getInputStream();
        this.createFile(target);
        UniformFile targetUniformFile = this.openFile(target);
        targetUniformFile.write(inputStream, false);
    }

    @Override
    public void move(UFL original, UFL target) throws IOException {
        String originalPath = String.format("%s%s", baseDir, original.getPath());
        String targetPath = String.format("%s%s", baseDir, target.getPath());
        UniformFile uniformFile = this.openFile(original);
        InputStream inputStream = uniformFile.getInputStream();
        this.createFile(target);
        UniformFile targetUniformFile = this.openFile(target);
        targetUniformFile.write(inputStream, false);
        this.deleteFile(original);
    }

    /**
     * Turns each selected status into a UFL made of the broker URL plus the path relative to
     * baseDir. FILE keeps only non-folders, DIRECTORY only folders, and any other type keeps both.
     */
    @Override
    protected List<UFL> innerList(FileType fileType, String pattern) throws IOException {
        List<URIStatus> statusList = getFileStatuses(pattern);
        List<UFL> files = new LinkedList<>();
        for (URIStatus uriStatus : statusList){
            if(uriStatus.isFolder() && fileType != FileType.FILE){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            }else if(fileType != FileType.DIRECTORY && !uriStatus.isFolder()){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                files.add(ufl);
            }
        }
        return files;
    }

    private List<URIStatus> getFileStatuses(String pattern) throws IOException {
        try {
            // Lists the entries of baseDir, or of "/" when baseDir is empty.
            List<URIStatus> statusList = fileSystem.listStatus(new AlluxioURI(baseDir.isEmpty() ? "/" : baseDir));
            return filterByPattern(statusList, pattern);
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A null pattern returns the list unchanged. Otherwise the pattern is a regular expression
     * searched anywhere in the full Alluxio path, not the relative one, so "\.csv$" keeps
     * /data/x.csv. A malformed pattern throws PatternSyntaxException from compile.
     */
    private List<URIStatus> filterByPattern(List<URIStatus> fileStatuses, String pattern) {
        if(pattern == null){ return fileStatuses; }
        Pattern patt = Pattern.compile(pattern);
        List<URIStatus> retList = new LinkedList<>();
        for(URIStatus uriStatus : fileStatuses){
            Matcher matcher = patt.matcher(uriStatus.getPath());
            if(matcher.find()){
                retList.add(uriStatus);
            }
        }
        return retList;
    }

    /**
     * Uses the same selection as innerList but wraps each status in a file or directory object
     * built from the listed FileInfo, with no further status call per entry.
     */
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
        List<URIStatus> statusList = getFileStatuses(pattern);
        List<UniformFile> files = new LinkedList<>();
        for (URIStatus uriStatus : statusList){
            if(uriStatus.isFolder() && fileType != FileType.FILE){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new AlluxioUFLDirectory(ufl, baseDir, uriStatus.getFileInfo(), fileSystem, currentUser);
                files.add(file);
            }else if(fileType != FileType.DIRECTORY && !uriStatus.isFolder()){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), baseDir);
                UFL ufl = new UFL(String.format("%s%s", url, relativePath));
                UniformFile file = new AlluxioUFLFile(ufl, baseDir, uriStatus.getFileInfo(), fileSystem, currentUser);
                files.add(file);
            }
        }
        return files;
    }
}
