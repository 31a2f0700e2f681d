/*
 * Presents a path-based file system on top of FastDFS: each file's bytes live in a FastDFS
 * appender file, and a CSV directory file, located by the fileDir setting as "group,remoteName",
 * maps logical paths to those files. Every query reads and parses the whole CSV through
 * readFileDir, and changes either append one row or truncate the CSV and rewrite the header plus
 * all rows. Directories are rows whose path ends in "/". open() must run first, since
 * storageClient is null until then. Mutating methods synchronize on the instance, and each client
 * call also holds lock, shared with open and close.
 */
package org.gardavan.brackets.ufl.cos.fastdfs;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerServer;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.util.tree.DefaultTreeBuilder;
import org.gardavan.util.tree.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastDFSFileSystem implements FileSystem {
    private Logger logger = LoggerFactory.getLogger(getClass());

    public final static String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    protected FastDFSConnectionSettings connectionSettings;

    /**
     * Null until open() and again after close(); every remote operation dereferences it.
     */
    protected StorageClient storageClient;

    /**
     * Guards every storageClient call and the assignment of storageClient, separately from the
     * instance monitor, so unsynchronized readers such as getInputStream also serialize their
     * client calls.
     */
    protected Object lock = new Object();

    /**
     * Column order fixes the indexes used everywhere: 0 logical path, 1 remote file name, 2
     * length, 3 group, 4 owner, 5 permission, 6 lastModifiedTime in epoch milliseconds;
     * readFileDir drops this first row.
     */
    protected static final String CSV_HEADER = "fileName,path,length,group,owner,permission,lastModifiedTime";

    public FastDFSFileSystem(FastDFSConnectionSettings connectionSettings) {
        this.connectionSettings = connectionSettings;
    }

    public StorageClient getClient() {
        return storageClient;
    }

    public synchronized void open() throws IOException {
        initClient();
    }

    /**
     * Builds the tracker endpoint from address and port and the storage server from address, port
     * and the storagePath index, then installs a new client under lock.
     */
    public void initClient() throws IOException {
        synchronized (lock) {
            InetSocketAddress address
                    = new InetSocketAddress(connectionSettings.getTrackerAddress(), connectionSettings.getTrackerPort());
            TrackerServer trackerServer = new TrackerServer(address);
            StorageServer storageServer
                    = new StorageServer(connectionSettings.getStorageAddress(),
                    connectionSettings.getStoragePort(),
                    connectionSettings.getStoragePath());
            storageClient = new StorageClient(trackerServer, storageServer);
        }
    }

    /**
     * A second call does nothing; later operations need open() again.
     */
    public synchronized void close() throws IOException {
        synchronized (lock) {
            if (storageClient != null) {
                storageClient.close();
                storageClient = null;
            }
        }
    }


    /**
     * Turns tree nodes into FileBeans with size and fourth value 0. With an empty pattern every
     * node is kept, otherwise only nodes whose path column contains a regex match (find, not a
     * full match), e.g. "\.txt$" keeps "/a/b.txt". A node is a directory when its path ends in
     * "/"; null nodes give an empty list.
     */
    protected List<FileBean> toFileBeans(List<TreeNode<String[]>> nodes, String pattern) {
        List<FileBean> fileBeans = new LinkedList<FileBean>();
        if (nodes != null) {
            for (TreeNode<String[]> node : nodes) {
                if (StringUtils.isEmpty(pattern)) {
                    boolean directory = node.getObject()[0].endsWith("/");
                    FileBean fileBean
                            = new FileBean(node.getObject()[0],
                            directory, 0, 0);

                    fileBeans.add(fileBean);
                } else {


                    Pattern p = Pattern.compile(pattern);
                    Matcher matcher = p.matcher(node.getObject()[0]);
                    if (matcher.find()) {
                        boolean directory = node.getObject()[0].endsWith("/");
                        FileBean fileBean
                                = new FileBean(node.getObject()[0],
                                directory, 0, 0);

                        fileBeans.add(fileBean);
                    }
                }
            }
        }
        return fileBeans;
    }

    /**
     * Lists the direct children of a directory by scanning all CSV rows for paths under it;
     * returned names are relative to path.
     */
    public List<FileBean> list(String path) throws IOException {
        List<FileBean> list = new ArrayList<FileBean>();

        // A trailing slash makes the prefix test match only entries inside the directory and lets
        // the equals test drop the directory's own row.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        List<String[]> dir = readFileDir();
        Function<String[], String> function = object -> object[0];

        for (String file[] : dir) {
            if (file[0].startsWith(path) && !file[0].equals(path)) {
                String name = file[0];
                // Pattern.quote makes the prefix literal, so characters such as "." or "+" in path
                // are not read as regex.
                name = name.replaceFirst(Pattern.quote(path), "");
                // 判断是否加入此文件，只加入第一级的文件和文件夹。
                String names[] = name.split("/");
                // With path "/a/", "/a/b/c.txt" becomes "b/c.txt", splits to ["b","c.txt"] and is
                // skipped; "/a/b/" becomes "b/", and split drops the trailing empty string giving
                // ["b"], so the subdirectory is kept.
                if (names.length > 1 && StringUtils.isNotEmpty(names[1])) {
                    continue;
                }
                boolean directory = name.endsWith("/");
                int size = 0;
                // Column 2 is the stored length; empty counts as 0 and a non-numeric value throws
                // NumberFormatException.
                if (StringUtils.isNotEmpty(file[2])) {
                    size = Integer.parseInt(file[2]);
                }
                long length = 0;
                // The fourth FileBean argument comes from column 6, the lastModifiedTime written
                // as epoch milliseconds.
                if (StringUtils.isNotEmpty(file[6])) {
                    length = Long.parseLong(file[6]);
                }
                FileBean fileBean = new FileBean(name, directory, size, length);
                list.add(fileBean);
            }
        }

        return list;
    }

    /**
     * Depth-first search for the node whose path column equals path, returning its children. A
     * match returns at once even with no children, but a deeper result is only accepted when
     * non-empty, otherwise the scan continues with later siblings. An empty list means nothing
     * matched.
     */
    private List<TreeNode<String[]>> filter(Collection<TreeNode<String[]>> tree, String path) {
        for (Iterator<TreeNode<String[]>> iterator = tree.iterator(); iterator.hasNext(); ) {
            TreeNode<String[]> node = iterator.next();
            if (path.equals(node.getObject()[0])) {
                return node.getChildren();
            } else {
                List<TreeNode<String[]>> found = filter(node.getChildren(), path);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return new ArrayList<>();
    }


    /**
     * Builds a tree over all CSV rows keyed by the path column, finds the node for path and
     * converts its children, keeping those matching pattern. Unlike list(path), an empty path is
     * rejected up front.
     */
    public List<FileBean> list(String path, String pattern) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        if (!path.endsWith("/")) {
            path = path + "/";
        }
        List<String[]> dir = readFileDir();

        Function<String[], String> function = object -> object[0];
        Collection<TreeNode<String[]>> tree = DefaultTreeBuilder.buildTree(dir, function);
        List<TreeNode<String[]>> data = filter(tree, path);
        return toFileBeans(data, pattern);
    }

    /**
     * An empty appender file is uploaded only to obtain a group and remote name for the row, then
     * one row with length 0 and the current time is appended. No existence check is made, so
     * repeating the call adds another row for the same path.
     */
    public synchronized void mkDirs(String path) throws IOException {
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        try {
            NameValuePair[] metaList = new NameValuePair[1];
            metaList[0] = new NameValuePair("fileName", path);
            byte bytes[] = new byte[]{};
            String result[];
            synchronized (lock) {
                result = storageClient.upload_appender_file(bytes, "", metaList);
            }

            // fileDir[0] is the CSV's group and fileDir[1] its remote name; every method touching
            // the CSV splits it the same way.
            String fileDir[] = connectionSettings.getFileDir().split(",");
            StringBuilder sb = new StringBuilder();
            // The leading newline ends the previous last line, since rows are written without a
            // trailing newline.
            sb.append("\n");
            List<String> line = new ArrayList<>();
            line.add(path);
            line.add(result[1]);
            line.add("0"); // 文件夹没有大小
            line.add(result[0]);
            line.add("");
            line.add("");
            line.add("" + new Date().getTime()); // 当前时间

            sb.append(StringUtils.join(line, ","));
            synchronized (lock) {
                if (StringUtils.isNotEmpty(sb.toString())) {
                    storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                }
            }


        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Without fileDir, path and stream are ignored and a fresh CSV holding only the header is
     * uploaded; its returned group and remote name are the form fileDir takes. Otherwise the
     * content is uploaded as a new appender file and the CSV entry for path is created or
     * repointed.
     */
    public synchronized String[] writeFile(String path, InputStream inputStream) throws IOException {
        try {

            if (StringUtils.isEmpty(connectionSettings.getFileDir())) {
                NameValuePair[] metaList = new NameValuePair[1];
                metaList[0] = new NameValuePair("fileName", "fileDir.csv");
                synchronized (lock) {
                    String result[] = storageClient.upload_appender_file(CSV_HEADER.getBytes(), "csv", metaList);
                    return result;
                }
            } else {

                NameValuePair[] metaList = new NameValuePair[1];
                metaList[0] = new NameValuePair("fileName", path);
                // Reads the whole stream into memory; its byte count is recorded in column 2.
                byte file_buff[] = IOUtils.toByteArray(inputStream);
                int length = file_buff.length;
                String[] result = new String[]{};
                synchronized (lock) {
                    result = storageClient.upload_appender_file(file_buff, FilenameUtils.getExtension(path), metaList);
                }
                // 修改文件系统指向文件的指针信息
                boolean exits = false;
                List<String[]> dirs = readFileDir();
                // Every row with this exact path is repointed to the new upload; owner and
                // permission are cleared while column 6 keeps its earlier timestamp.
                for (String file[] : dirs) {
                    if (file[0].equals(path)) {
                        exits = true;
                        file[1] = result[1];
                        file[2] = "" + length;
                        file[3] = result[0];
                        file[4] = "";
                        file[5] = "";
                    }
                }
                // 重写文件系统指向文件的指针信息。
                String fileDir[] = connectionSettings.getFileDir().split(",");
                // An existing entry forces a full rewrite: truncate, header, then each row
                // prefixed with a newline so the header line is closed.
                if (exits) {

                    synchronized (lock) {
                        storageClient.truncate_file(fileDir[0], fileDir[1]);
                    }
                    synchronized (lock) {
                        storageClient.append_file(fileDir[0], fileDir[1], CSV_HEADER.getBytes());
                    }

                    StringBuilder sb = new StringBuilder();
                    for (String file[] : dirs) {
                        sb.append("\n");
                        sb.append(StringUtils.join(file, ","));
                    }
                    synchronized (lock) {
                        if (StringUtils.isNotEmpty(sb.toString())) {
                            if (StringUtils.isNotEmpty(sb.toString())) {
                                storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                            }

                        }
                    }
                } else {
                    // A new entry is appended as a newline followed by the row, with the current
                    // time in column 6.
                    synchronized (lock) {
                        storageClient.append_file(fileDir[0], fileDir[1], "\n".getBytes());
                    }
                    List<String> row = new ArrayList<>();
                    row.add(path);
                    row.add(result[1]);
                    row.add("" + length);
                    row.add(result[0]);
                    row.add("");
                    row.add("");
                    row.add("" + new Date().getTime()); // 当前时间
                    synchronized (lock) {
                        storageClient.append_file(fileDir[0], fileDir[1], StringUtils.join(row, ",").getBytes());
                    }
                }

                // Group at index 0 and remote name at index 1, matching row columns 3 and 1.
                return result;
            }

        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }

    }


    /**
     * Deletes the remote files behind matching rows, then rewrites the CSV without them.
     * Non-recursive mode matches path exactly; recursive mode matches any row whose path starts
     * with path as a raw string, so a trailing "/" limits it to one directory's contents. If a
     * remote delete throws, the CSV is left as it was.
     */
    public synchronized void delete(String path, boolean recursive) throws IOException {

        List<String[]> fileDirs = readFileDir();
        List<String[]> deleteFiles = new ArrayList<>();
        List<String> deleteFileNames = new ArrayList<>();
        if (recursive) {
            for (String file[] : fileDirs) {
                if (file[0].startsWith(path)) {
                    deleteFiles.add(file);
                }
            }
        } else {
            for (String file[] : fileDirs) {
                if (file[0].equals(path)) {
                    deleteFiles.add(file);
                }
            }
        }
        try {
            for (String[] file : deleteFiles) {
                String group = file[3];
                String realPath = file[1];
                synchronized (lock) {
                    storageClient.delete_file(group, realPath);
                }
                deleteFileNames.add(file[0]);
            }

            String fileDir[] = connectionSettings.getFileDir().split(",");

            synchronized (lock) {
                storageClient.truncate_file(fileDir[0], fileDir[1]);
            }
            synchronized (lock) {
                storageClient.append_file(fileDir[0], fileDir[1], CSV_HEADER.getBytes());
            }
            StringBuilder sb = new StringBuilder();
            // Only surviving rows follow the header; with none left the CSV keeps just the header.
            for (String file[] : fileDirs) {
                if (!deleteFileNames.contains(file[0])) {
                    sb.append("\n");
                    sb.append(StringUtils.join(file, ","));
                }
            }
            synchronized (lock) {
                if (StringUtils.isNotEmpty(sb.toString())) {
                    if (StringUtils.isNotEmpty(sb.toString())) {
                        storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                    }
                }
            }
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }


    }

    /**
     * Without fileDir nothing exists; otherwise the root, given as empty or "/", always exists,
     * and any other path needs a row equal to it exactly, so "/a" and "/a/" are different entries.
     */
    public boolean exists(String path) throws IOException {
        if (StringUtils.isEmpty(connectionSettings.getFileDir())) {
            return false;
        } else {
            if (StringUtils.isEmpty(path) || path.equals("/")) {
                return true;
            } else {
                List<String[]> fileDir = readFileDir();
                for (String fileInfo[] : fileDir) {
                    if (path.equals(fileInfo[0])) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * True only for a path ending in "/" that has its own row; children alone do not make a
     * directory.
     */
    public boolean isDirectory(String path) throws IOException {
        if (StringUtils.isEmpty(connectionSettings.getFileDir())) {
            return false;
        } else {
            List<String[]> fileDir = readFileDir();
            if (path.endsWith("/")) {
                for (String fileInfo[] : fileDir) {
                    if (path.equals(fileInfo[0])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * An empty path means "/". Without fileDir the result is a plain file of size 0; a matching
     * row has its whole content downloaded so the size is the byte count; a path with no row falls
     * through to the directory result below.
     */
    public FileBean getFileAttribute(String path) throws IOException {
        if (StringUtils.isEmpty(path)) {
            path = "/";
        }
        if (StringUtils.isEmpty(connectionSettings.getFileDir())) {
            return new FileBean(path, false, 0, 0);
        } else {
            List<String[]> dirs = readFileDir();
            try {
                for (String file[] : dirs) {
                    if (path.equals(file[0])) {
                        String realPath = file[1];
                        String group = file[3];
                        byte[] result;
                        synchronized (lock) {
                            result = storageClient.download_file(group, realPath);
                        }
                        boolean directory = false;
                        if (path.endsWith("/")) {
                            directory = true;
                        }
                        return new FileBean(path, directory, result.length, 0);
                       }
                }
            } catch (MyException e) {
                throw new BracketRuntimeException(e);
            }
            // 不存在真实文件，是一个文件夹
            return new FileBean(path, true, 0, 0);
        }
    }

    /**
     * Only exact matches get the new path; the remote file is untouched and rows under a renamed
     * directory keep their old prefix. The CSV is rewritten in full even when nothing matched.
     */
    public synchronized void rename(String originalPath, String targetPath) throws IOException {
        List<String[]> dir = readFileDir();
        for (String file[] : dir) {
            if (originalPath.equals(file[0])) {
                file[0] = targetPath;
            }
        }
        try {
            String fileDir[] = connectionSettings.getFileDir().split(",");
            synchronized (lock) {
                storageClient.truncate_file(fileDir[0], fileDir[1]);
            }

            synchronized (lock) {
                storageClient.append_file(fileDir[0], fileDir[1], CSV_HEADER.getBytes());
            }

            StringBuilder sb = new StringBuilder();
            for (String file[] : dir) {
                sb.append("\n");
                sb.append(StringUtils.join(file, ","));
            }
            synchronized (lock) {
                if (StringUtils.isNotEmpty(sb.toString())) {
                    storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                }
            }
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Downloads the source content, uploads it as a new appender file and appends a row cloned
     * from the source with the new path, group and remote name; length, owner, permission and
     * timestamp carry over. If several rows match the last is used, and none throws
     * FileNotFoundException.
     */
    public synchronized void copy(String originalPath, String targetPath) throws IOException {
        String fileDir[] = connectionSettings.getFileDir().split(",");
        List<String[]> dir = readFileDir();
        String[] appendFile = null;
        for (String file[] : dir) {
            if (originalPath.equals(file[0])) {
                appendFile = file;
            }
        }
        if (appendFile == null) {
            throw new FileNotFoundException(originalPath);
        }
        try {
            byte[] content;
            String[] result;
            synchronized (lock) {
                content = storageClient.download_file(appendFile[3], appendFile[1]);
                NameValuePair[] metaList = new NameValuePair[1];
                metaList[0] = new NameValuePair("fileName", targetPath);
                result = storageClient.upload_appender_file(content, FilenameUtils.getExtension(targetPath), metaList);
            }
            // Changing the row in place is harmless because dir is a fresh parse that is never
            // written back.
            appendFile[1] = result[1];
            appendFile[3] = result[0];
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
        appendFile[0] = targetPath;


        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(StringUtils.join(appendFile, ","));
        try {
            synchronized (lock) {
                if (StringUtils.isNotEmpty(sb.toString())) {
                    storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                }
            }
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Same steps as rename: exact matches get targetPath in the path column and the whole CSV is
     * rewritten; no remote content moves.
     */
    public synchronized void remove(String originalPath, String targetPath) throws IOException {
        List<String[]> dir = readFileDir();
        for (String file[] : dir) {
            if (originalPath.equals(file[0])) {
                file[0] = targetPath;
            }
        }

        try {
            String fileDir[] = connectionSettings.getFileDir().split(",");
            synchronized (lock) {
                storageClient.truncate_file(fileDir[0], fileDir[1]);
            }
            synchronized (lock) {
                storageClient.append_file(fileDir[0], fileDir[1], CSV_HEADER.getBytes());
            }
            StringBuilder sb = new StringBuilder();
            for (String file[] : dir) {
                sb.append("\n");
                sb.append(StringUtils.join(file, ","));
            }
            synchronized (lock) {
                if (StringUtils.isNotEmpty(sb.toString())) {
                    storageClient.append_file(fileDir[0], fileDir[1], sb.toString().getBytes());
                }
            }
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * The argument is matched against the logical path column. The first matching row's file is
     * downloaded whole and wrapped in memory; null when no row matches.
     */
    public InputStream getInputStream(String realPath) throws IOException {
        List<String[]> dir = readFileDir();

        try {
            for (String files[] : dir) {
                if (realPath.equals(files[0])) {
                    synchronized (lock) {
                        byte[] result = storageClient.download_file(files[3], files[1]);
                        ByteArrayInputStream stream = new ByteArrayInputStream(result);
                        return stream;
                    }
                }
            }
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
        return null;
    }


    /**
     * Downloads the CSV named by fileDir, parses it as UTF-8 and returns every record after the
     * header in a fresh list, so callers may change the arrays. Needs open() and a fileDir of the
     * form "group,remoteName".
     */
    private synchronized List<String[]> readFileDir() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        String fileDir[] = connectionSettings.getFileDir().split(",");
        // 读取路径下面的文件信息
        try {
            byte[] bytes;
            synchronized (lock) {
                bytes = storageClient.download_file(fileDir[0], fileDir[1]);
            }
            InputStream inputStream = new ByteArrayInputStream(bytes);
            CSVReader csvReader = new CSVReaderBuilder(new BufferedReader(new InputStreamReader(inputStream, "utf-8"))).build();
            int i = 0;
            for (String[] next : csvReader) {
                // i counts records, so only the first one, the header, is skipped.
                if (i >= 1) {
                    list.add(next);
                }
                i++;
            }
            return list;
        } catch (MyException e) {
            throw new BracketRuntimeException(e);
        }
    }
}
