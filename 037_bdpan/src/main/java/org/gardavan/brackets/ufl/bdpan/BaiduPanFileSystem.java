/*
 * Implements the FileSystem contract on the pan.baidu.com xpan REST endpoints, turning each path
 * operation into one or more HTTP calls that carry the access token from the connection settings.
 * The constructor reads those settings from parameterizations; open() must then create the pooled
 * connection manager that doRequest and downloadFile hand to HttpClientHelper, and close() shuts
 * it down. Metadata calls go through doRequest, which parses the JSON reply and turns a nonzero
 * errno into a BracketRuntimeException. A single path is looked up by listing its parent directory
 * and matching the entry name. Downloads fetch a dlink first, and writeFile runs precreate,
 * per-block upload and create in that order.
 */
package org.gardavan.brackets.ufl.bdpan;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.FileBean;
import org.gardavan.brackets.ufl.FileSystem;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public class BaiduPanFileSystem implements FileSystem {

    public static final String FS_TYPE = "bdpan";

    public static final String BAIDU_PAN_DOMAIN = "pan.baidu.com";

    /**
     * Name of the group parameter that initialize searches for among the constructor's
     * parameterizations.
     */
    public static final String PARAM_CONNECTION_SETTINGS = "connectionSettings";

    /**
     * Upload block size of 4 MiB, i.e. 4194304 bytes; writeFile splits content larger than this
     * into blocks of this length, with a shorter last block.
     */
    public static final int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * Filled by initialize and read on every request for its access token; it stays null when no
     * connectionSettings parameter was supplied.
     */
    protected BaiduPanConnectionSettings connectionSettings;

    /**
     * Created by open() and shared by all requests built through HttpClientHelper, so open() has
     * to run before any remote call.
     */
    protected PoolingHttpClientConnectionManager clientConnectionManager;

    public BaiduPanFileSystem(List<Parameterization> propParams,
            AuthSettingsService authSettingsService) {
        initialize(propParams, authSettingsService);
    }

    /**
     * Takes the first parameterization named connectionSettings, casts it to GroupParameter and
     * builds the settings from it; the break makes later duplicates of that name ignored.
     */
    protected void initialize(List<Parameterization> parameterizations,
            AuthSettingsService authSettingsService) {
        for (Parameterization parameterization : parameterizations) {
            if (parameterization.getName()
                    .equals(PARAM_CONNECTION_SETTINGS)) {
                GroupParameter connSettings = (GroupParameter) parameterization;
                this.connectionSettings = BaiduPanConfigurationUtils
                        .readConnectionSettings(connSettings, authSettingsService);
                break;
            }
        }
    }

    /**
     * Parses an XML config stream into a parameter list by plugging an XmlParameterAccessor into a
     * DefaultDocumentFormater; a parse failure is rethrown as IllegalArgumentException with the
     * original cause.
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

    @Override
    public synchronized void open() throws IOException {
        // The pool allows at most 100 connections overall and 10 per route, and every call goes to
        // one of a few hosts.
        this.clientConnectionManager = new PoolingHttpClientConnectionManager();
        this.clientConnectionManager.setMaxTotal(100);
        this.clientConnectionManager.setDefaultMaxPerRoute(10);
    }

    public synchronized void close() throws IOException {
        this.clientConnectionManager.close();
    }

    /**
     * The root (empty or "/") is reported as existing without a request; any other path costs one
     * listing of its parent directory.
     */
    @Override
    public boolean exists(String path) throws IOException {
        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");
        if (path.equals("/")) {
            return true;
        }
        BaiduPanFileBean baiduPanFileBean = getFileBean(path);
        if (baiduPanFileBean == null) {
            return false;
        }
        return true;
    }

    /**
     * Resolves a path by listing its parent and comparing server_filename with the last name
     * segment, returning null when no entry matches. The root gets a synthetic directory bean
     * because it has no parent to list.
     */
    protected BaiduPanFileBean getFileBean(String path) throws IOException {
        if (path.equals(StringUtils.EMPTY) || path.equals("/")) {
            BaiduPanFileBean baiduPanFileBean = new BaiduPanFileBean();
            baiduPanFileBean.setDirectory(true);
            return baiduPanFileBean;
        }
        // Searching from length-2 skips a trailing slash. For "/a/b/c.txt", inx is 4, parent
        // "/a/b", name "c.txt"; for "/a/b/" inx is 2, parent "/a" and name "b" after the slash is
        // trimmed below.
        int inx = path.lastIndexOf("/", path.length() - 2);
        String parentPath = path.substring(0, inx);
        int endInx = path.length();
        if (path.charAt(endInx - 1) == '/') {
            --endInx;
        }
        String name = path.substring(inx + 1, endInx);
        Map<String, String> params = new HashMap<>();
        params.put("method", "list");
        params.put("access_token", this.connectionSettings.getAccessToken());
        // For a top-level path such as "/x", parentPath comes out empty, so the default "/" is
        // kept as the directory to list.
        params.put("dir", "/");
        if (StringUtils.isNotEmpty(parentPath)) {
            params.put("dir", parentPath);
        }
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        // Only the first page the list call returns is searched, with no start or limit given.
        JsonObject jo = doRequest(uri, RequestBuilder.get(), params, null,
                null);
        JsonArray ja = (JsonArray) jo.get("list");
        for (int i = 0; i < ja.size(); ++i) {
            JsonObject jof = (JsonObject) ja.get(i);
            String fn = jof.get("server_filename")
                    .getAsString();
            if (name.equals(fn)) {
                return new BaiduPanFileBean(jof);
            }
        }
        return null;
    }

    /**
     * Shared JSON request path for the xpan endpoints: builds the request with the configured
     * encoding, executes it on a client backed by the shared pool, and returns the parsed body. A
     * missing errno or errno 0 counts as success; any other value is looked up in the error
     * message map, falling back to "??", and raised as BracketRuntimeException.
     */
    protected JsonObject doRequest(String uri, RequestBuilder requestBuilder,
            Map<String, String> params, Map<String, String> headers,
            Map<String, String> formParams) throws IOException {
        HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                uri, requestBuilder, params, headers, formParams,
                BaiduPanEnv.getEncName());
        CloseableHttpClient httpClient = HttpClientHelper
                .generateClient(clientConnectionManager);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            JsonObject jo = toJson(httpResponse);
            JsonElement je = jo.get("errno");
            if (je != null) {
                int errno = je.getAsInt();
                if (errno != 0) {
                    String errMsg = BaiduPanEnv.getErrorMsgMap()
                            .get(errno);
                    if (errMsg == null) {
                        errMsg = "??";
                    }
                    throw new BracketRuntimeException(
                            String.format("Request uri(%s) failed! Errno : %s(%d)",
                                    uri, errMsg, errno));
                }
            }
            return jo;
        } finally {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpResponse.close();
            }
        }
    }

    /**
     * Reads the whole response body, decodes it as UTF-8 and casts the parsed tree to a JSON
     * object.
     */
    protected JsonObject toJson(CloseableHttpResponse httpResponse)
            throws IOException {
        byte[] bytes = IOUtils
                .toByteArray(httpResponse.getEntity()
                        .getContent());
        String data = new String(bytes, "utf-8");

        JsonParser jsonParser = new JsonParser();
        return (JsonObject) jsonParser.parse(data);
    }

    @Override
    public FileBean getFileAttribute(String path) throws IOException {
        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");
        BaiduPanFileBean baiduPanFileBean = getFileBean(path);
        if (baiduPanFileBean == null) {
            throw new FileNotFoundException(path);
        }
        return baiduPanFileBean;
    }

    /**
     * Unlike the other path methods, no Validate check is made here before the lookup.
     */
    @Override
    public boolean isDirectory(String path) throws IOException {
        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        BaiduPanFileBean baiduPanFileBean = getFileBean(path);
        if (baiduPanFileBean == null) {
            throw new FileNotFoundException(path);
        }
        return baiduPanFileBean.isDirectory();
    }

    /**
     * Resolves the path to a file id, asks for its download link, then fetches that link. The
     * content is fully buffered, so the returned stream holds no open connection.
     */
    @Override
    public InputStream openDownloadStream(String path) throws IOException {
        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");
        BaiduPanFileBean baiduPanFileBean = getFileBean(path);
        if (baiduPanFileBean == null) {
            throw new FileNotFoundException(path);
        }

        String uri = getDownloadUri(baiduPanFileBean.getId());
        // The token is joined with '&', which relies on the returned dlink already carrying a
        // query string.
        uri += "&access_token=" + this.connectionSettings.getAccessToken();
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "pan.baidu.com");

        return downloadFile(uri, RequestBuilder.get(), params, headers, null);
    }

    /**
     * Calls filemetas with dlink=1 for a one-element fsids array, e.g. "[12345]", and returns the
     * dlink field of the first list entry.
     */
    protected String getDownloadUri(String fileId) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("fsids", String.format("[%s]", fileId));
        params.put("method", "filemetas");
        params.put("dlink", "1");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/multimedia");
        JsonObject jo = doRequest(uri, RequestBuilder.get(), params, null,
                null);
        JsonArray ja = (JsonArray) jo.get("list");
        JsonObject jof = (JsonObject) ja.get(0);
        return jof.get("dlink").getAsString();
    }

    /**
     * Executes a GET for the given uri and reads the entire body into memory before returning it
     * as a ByteArrayInputStream. This method closes the client in its finally block, after the
     * entity has been drained.
     */
    protected InputStream downloadFile(String uri,
            RequestBuilder requestBuilder, Map<String, String> params,
            Map<String, String> headers, Map<String, String> formParams)
            throws IOException {
        HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                uri, RequestBuilder.get(), params, headers, (Map<String, String>) null,
                BaiduPanEnv.getEncName());
        CloseableHttpClient httpClient = HttpClientHelper
                .generateClient(clientConnectionManager);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            byte[] data = IOUtils
                    .toByteArray(httpResponse.getEntity()
                            .getContent());
            return new ByteArrayInputStream(data);

        } finally {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
            httpClient.close();
        }
    }

    @Override
    public OutputStream openUploadStream(String path, boolean append)
            throws IOException {
        return null;
    }

    /**
     * Sends a filemanager delete with async=1 for a one-element filelist; a path of ["/a/b.txt"]
     * is serialized by Gson as a JSON array of strings.
     */
    @Override
    public void delete(String path, boolean recursive) throws IOException {
        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");
        // Any one-character path, including the root "/" that an empty path was mapped to, returns
        // without a request.
        if (path.length() == 1) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("opera", "delete");
        Map<String, String> formParams = new HashMap<>();
        formParams.put("async", "1");
        formParams.put("filelist", new Gson().toJson(Collections.singletonList(path)));
        formParams.put("method", "filemanager");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    /**
     * Creates a directory through method=create with isdir=1 and size 0. An empty path is not
     * mapped to the root here and fails validation; a one-character path returns without a
     * request.
     */
    @Override
    public void mkDirs(String path) throws IOException {
        Validate.notEmpty(path, "path is empty!");
        if (path.length() == 1) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("method", "create");
        Map<String, String> formParams = new HashMap<>();
        formParams.put("path", path);
        formParams.put("size", "0");
        formParams.put("isdir", "1");
        formParams.put("rtype", "0");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    /**
     * Lists the direct entries of a directory in one call capped at 1000 entries, starting at
     * offset 0. A reply without a list field yields an empty list instead of an error.
     */
    @Override
    public List<FileBean> list(String path) throws IOException {

        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");

        List<FileBean> fileBeans = new LinkedList<>();

        Map<String, String> params = new HashMap<>();
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("dir", path);
        params.put("method", "list");
        params.put("start", "0");
        params.put("limit", "1000");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        JsonObject jo = doRequest(uri, RequestBuilder.get(), params, null,
                null);
        JsonArray ja = (JsonArray) jo.get("list");
        if (ja == null) {
            return fileBeans;
        }
        for (int i = 0; i < ja.size(); ++i) {
            JsonObject jof = (JsonObject) ja.get(i);
            BaiduPanFileBean fileBean = new BaiduPanFileBean(jof);
            fileBeans.add(fileBean);
        }

        return fileBeans;
    }

    /**
     * Only the last name of targetPath is sent as newname, so the entry keeps its parent
     * directory: renaming "/a/x.txt" to "/b/y.txt" sends path "/a/x.txt" and newname "y.txt".
     */
    @Override
    public void rename(String originalPath, String targetPath)
            throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "filemanager");
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("opera", "rename");
        Map<String, String> formParams = new HashMap<>();
        formParams.put("async", "1");

        List<Map<String, String>> filelist = new ArrayList<>();
        Map<String, String> fileInfo = new HashMap<>();
        fileInfo.put("path", originalPath);
        File file = new File(targetPath);
        fileInfo.put("newname", file.getName());
        filelist.add(fileInfo);
        formParams.put("filelist", new Gson().toJson(filelist));

        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    @Override
    public void copy(String originalPath, String targetPath) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "filemanager");
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("opera", "copy");
        Map<String, String> formParams = new HashMap<>();
        formParams.put("async", "1");

        List<Map<String, String>> filelist = new ArrayList<>();
        Map<String, String> fileInfo = new HashMap<>();
        fileInfo.put("path", originalPath);
        File file = new File(targetPath);
        fileInfo.put("dest", file.getParent());
        fileInfo.put("newname", file.getName());
        fileInfo.put("ondup", "fail");
        filelist.add(fileInfo);
        formParams.put("filelist", new Gson().toJson(filelist));

        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    @Override
    public void move(String originalPath, String targetPath) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "filemanager");
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("opera", "move");
        Map<String, String> formParams = new HashMap<>();
        formParams.put("async", "1");

        List<Map<String, String>> filelist = new ArrayList<>();
        Map<String, String> fileInfo = new HashMap<>();
        fileInfo.put("path", originalPath);
        File file = new File(targetPath);
        fileInfo.put("dest", file.getParent());
        fileInfo.put("newname", file.getName());
        fileInfo.put("ondup", "fail");
        filelist.add(fileInfo);
        formParams.put("filelist", new Gson().toJson(filelist));

        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    /**
     * Lists one page of the directory and keeps entries whose full server path contains a match
     * for the regex; find() is used, so "\.txt$" keeps "/docs/a.txt" without matching the whole
     * path.
     */
    @Override
    public List<FileBean> list(String path, String pattern) throws IOException {

        if (StringUtils.EMPTY.equals(path)) {
            path = "/";
        }
        Validate.notEmpty(path, "path is empty!");
        Validate.notEmpty(pattern, "pattern is empty!");

        List<FileBean> fileBeans = new LinkedList<>();

        Map<String, String> params = new HashMap<>();
        // The pattern is compiled before any request, so an invalid regex throws
        // PatternSyntaxException without contacting the server.
        Pattern patt = Pattern.compile(pattern);
        params.put("access_token", this.connectionSettings.getAccessToken());
        params.put("dir", path);
        params.put("method", "list");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        JsonObject jo = doRequest(uri, RequestBuilder.get(), params, null,
                null);
        JsonArray ja = (JsonArray) jo.get("list");
        if (ja != null) {

            for (int i = 0; i < ja.size(); ++i) {
                JsonObject jof = (JsonObject) ja.get(i);
                String p = jof.get("path")
                        .getAsString();
                Matcher matcher = patt.matcher(p);
                if (matcher.find()) {
                    BaiduPanFileBean fileBean = new BaiduPanFileBean(jof);
                    fileBeans.add(fileBean);
                }

            }
        }

        return fileBeans;
    }

    /**
     * Reads the whole input into memory, splits it into blocks with an MD5 per block, then runs
     * precreate, upload and create in that order, passing the uploadid from precreate to the later
     * steps.
     */
    public void writeFile(String path, InputStream inputStream) throws IOException {
        Validate.notEmpty(path, "path is empty!");

        byte[] content = IOUtils.toByteArray(inputStream);
        inputStream = new ByteArrayInputStream(content);
        int size = content.length;
        List<byte[]> blocks = new ArrayList<>();
        List<String> blockMd5 = new ArrayList<>();
        if (size <= BLOCK_SIZE) {
            byte[] data = IOUtils.toByteArray(inputStream);
            blocks.add(data);
            blockMd5.add(DigestUtils.md5Hex(data));
        } else {
            // Ceiling division: for 10485760 bytes, parts is (10485760 + 4194303) / 4194304 = 3,
            // giving blocks of 4194304, 4194304 and 2097152 bytes. Content of exactly 4194304
            // bytes takes the single-block branch above.
            int parts = (size + BLOCK_SIZE - 1) / BLOCK_SIZE;
            for (int i = 0; i < parts; i++) {
                byte[] buff = new byte[Math.min(BLOCK_SIZE, size - i * BLOCK_SIZE)];
                IOUtils.read(inputStream, buff);
                blocks.add(buff);
                blockMd5.add(DigestUtils.md5Hex(buff));
            }
        }
        // doRequest has already raised any nonzero errno, so the reply here carries errno 0 or
        // none at all.
        JsonObject preCreate = preCreate(path, size, blockMd5);
        int errno = preCreate.get("errno").
                getAsInt();
        if (errno == 0) {
            int returnType = preCreate.get("return_type").
                    getAsInt();
            // With return_type 2 the method returns without uploading any block or calling create.
            if (returnType == 2) {
                return;
            }
            String uploadId = preCreate.get("uploadid").
                    getAsString();
            // block_list holds the indices of the blocks the server asks for; upload sends only
            // those.
            JsonArray blockList = preCreate.get("block_list").
                    getAsJsonArray();
            upload(path, uploadId, blockList, blocks);
            create(path, size, blockMd5, uploadId);
        }
    }


    /**
     * precreate
     */
    private JsonObject preCreate(String path, int size, List<String> blocks) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "precreate");
        params.put("access_token", this.connectionSettings.getAccessToken());
        Map<String, String> formParams = new HashMap<>();
        formParams.put("path", path);
        formParams.put("size", String.valueOf(size));
        formParams.put("isdir", "0");
        formParams.put("block_list", new Gson().toJson(blocks));
        formParams.put("autoinit", "1");
        formParams.put("rtype", "1");
        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        JsonObject jsonObject = doRequest(uri, RequestBuilder.post(), params, null, formParams);
        return jsonObject;
    }

    /**
     * Posts each requested block to the superfile2 endpoint on d.pcs.baidu.com with partseq set to
     * its index; each index has to be a valid position in blocks.
     */
    private void upload(String path, String uploadId, JsonArray blockList, List<byte[]> blocks) throws IOException {

        // block_list 为空时默认上传第 0 块
        if (blockList.size() == 0)
            blockList.add(0);
        for (JsonElement e : blockList) {
            // 文件块索引
            int index = e.getAsInt();
            Map<String, String> params = new HashMap<>();
            params.put("method", "upload");
            params.put("access_token", this.connectionSettings.getAccessToken());
            params.put("type", "tmpfile");
            params.put("path", path);
            params.put("uploadid", uploadId);
            params.put("partseq", String.valueOf(index));
            String uri = String.format("https://%s/%s", "d.pcs.baidu.com",
                    "rest/2.0/pcs/superfile2");
            update(uri, params, blocks.get(index));
        }
    }

    /**
     * Finishes the upload by sending the same size and MD5 list as precreate together with the
     * uploadid. The call goes through doRequest, so a nonzero errno raises
     * BracketRuntimeException.
     */
    private void create(String path, int size, List<String> blocks, String uploadId) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "create");
        params.put("access_token", this.connectionSettings.getAccessToken());
        Map<String, String> formParams = new HashMap<>();
        formParams.put("path", path);
        formParams.put("size", String.valueOf(size));
        formParams.put("isdir", "0");
        formParams.put("block_list", new Gson().toJson(blocks));
        formParams.put("uploadid", uploadId);
        formParams.put("rtype", "1");
        formParams.put("mode", "1");

        String uri = String.format("https://%s/%s", BAIDU_PAN_DOMAIN,
                "rest/2.0/xpan/file");
        doRequest(uri, RequestBuilder.post(), params, null, formParams);
    }

    /**
     * Uses a fresh default HttpClient 5 client instead of the shared pool and closes it in
     * finally. The query parameters go into the URI, and the block is the only multipart part,
     * named "file".
     */
    private void update(String url, Map<String, String> params, byte[] file) throws IOException {
        org.apache.hc.client5.http.impl.classic.CloseableHttpClient client = HttpClients.createDefault();
        URIBuilder uriBuilder = null;
        try {
            String body = "";
            uriBuilder = new URIBuilder(url);
            if (params != null) {
                for (String key : params.keySet()) {
                    uriBuilder.addParameter(key, params.get(key));
                }
            }
            URI uri = uriBuilder.build();
            HttpPost httpPost = new HttpPost(uri);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setContentType(ContentType.MULTIPART_FORM_DATA);
            builder.addBinaryBody("file", file);
            HttpEntity httpEntity = builder.build();
            httpPost.setEntity(httpEntity);
            org.apache.hc.client5.http.impl.classic.CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The reply body is read as UTF-8 text and written to standard output rather than
                // parsed as JSON.
                body = org.apache.hc.core5.http.io.entity.EntityUtils.toString(entity, "utf-8");
            }
            org.apache.hc.core5.http.io.entity.EntityUtils.consume(entity);
            response.close();
            System.out.println(body);
        } catch (URISyntaxException | ParseException e) {
            // URI building and body parsing errors are wrapped in the unchecked
            // BracketRuntimeException, while I/O errors pass through as IOException.
            throw new BracketRuntimeException(e);
        } finally {
            client.close();
        }

    }
}
