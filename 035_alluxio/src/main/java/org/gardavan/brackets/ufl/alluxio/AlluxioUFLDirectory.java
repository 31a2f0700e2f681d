/*
 * Represents an Alluxio directory as a uniform file whose metadata comes from the FileInfo given
 * at construction, so size, times and owner reflect that moment. It has no content: the stream
 * hooks return null and writing is ignored. Listing asks Alluxio for the children at realPath,
 * optionally keeps those whose full path matches a regex, and wraps each child in a new directory
 * or file object. Each child object shares the same client, base path and user.
 */
package org.gardavan.brackets.ufl.alluxio;

import alluxio.AlluxioURI;
import alluxio.client.file.FileSystem;
import alluxio.client.file.URIStatus;
import alluxio.exception.AlluxioException;
import alluxio.grpc.ListStatusPOptions;
import alluxio.wire.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.ufl.AbstractUniformFile;
import org.gardavan.brackets.ufl.FileType;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UFLHelper;
import org.gardavan.brackets.ufl.UniformFile;

public class AlluxioUFLDirectory extends AbstractUniformFile {
    private static final long serialVersionUID = 1L;
    protected FileSystem fileSystem;
    protected String basePath;
    protected FileInfo fileInfo;
    protected String realPath;

    public AlluxioUFLDirectory(UFL ufl, String basePath, FileInfo fileInfo, FileSystem fileSystem,
            String currentUser) {
        super(ufl, true, currentUser);
        Validate.notNull(fileSystem, "fileSystem is null!");
        Validate.notNull(basePath, "basePath is null!");
        Validate.notNull(fileInfo, "fileInfo is null!");
        this.fileSystem = fileSystem;
        this.basePath = basePath;
        this.fileInfo = fileInfo;
        // realPath is basePath, then the UFL path, then a slash, e.g. /data and /a give /data/a/.
        this.realPath = String.format("%s%s/", this.basePath, ufl.getPath());
    }

    @Override
    public long getLastModifiedTime() throws IOException {
        // Read from the stored FileInfo, so changes made in Alluxio since this object was built
        // are not seen.
        return fileInfo.getLastModificationTimeMs();
    }

    @Override
    public long getSize() throws IOException {
        return fileInfo.getLength();
    }

    @Override
    public String getOwner() throws IOException {
        return fileInfo.getOwner();
    }

    @Override
    public String getGroup() throws IOException {
        return fileInfo.getGroup();
    }

    /**
     * Reports the owning user's ACL actions when the current user owns the directory and the other
     * actions otherwise; the group's actions are never consulted. The result uses Alluxio's CLI
     * form, such as rwx.
     */
    @Override
    public String getPermissions() throws IOException {
        if(fileInfo.getOwner().equals(currentUser)){
            return fileInfo.getAcl().getOwningUserActions().toCliString();
        }
        return fileInfo.getAcl().getOtherActions().toCliString();
    }

    @Override
    protected InputStream innerGetInputStream() {
        // A directory has no content stream, so null is returned.
        return null;
    }

    @Override
    protected OutputStream innerGetOutputStream(boolean append) {
        return null;
    }

    @Override
    protected void innerWrite(InputStream is, boolean append)
            throws IOException {
        // Writing to a directory returns without reading the stream.
        return;
    }

    /**
     * Child UFLs are the owning broker URL plus each child's path relative to basePath, so they
     * address the same namespace as UFLs the broker builds. FILE keeps only non-folders, DIRECTORY
     * only folders, and any other type keeps both.
     */
    @Override
    protected List<UFL> innerList(FileType fileType, String pattern)
            throws IOException {
        List<URIStatus> statusList = getFileStatuses(pattern);
        List<UFL> files = new LinkedList<>();
        for (URIStatus uriStatus : statusList){
            if(uriStatus.isFolder() && fileType != FileType.FILE){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                files.add(ufl);
            }else if(fileType != FileType.DIRECTORY && !uriStatus.isFolder()){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                files.add(ufl);
            }
        }
        return files;
    }

    private List<URIStatus> getFileStatuses(String pattern) throws IOException {
        ListStatusPOptions listStatusPOptions = ListStatusPOptions.newBuilder()
            .setRecursive(true)
            .build();
        try {
            // Only the directory's own path is passed to listStatus; the options built above are
            // not used in this call.
            List<URIStatus> statusList = fileSystem.listStatus(new AlluxioURI(realPath));
            return filterByPattern(statusList, pattern);
        } catch (AlluxioException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A null pattern keeps every child. Otherwise the regex is searched anywhere in the child's
     * full Alluxio path, so it can match parts of basePath as well as the name.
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
     * Uses the same type filter as innerList; each child object gets its listed FileInfo directly,
     * without another status call.
     */
    @Override
    protected List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException {
        List<URIStatus> statusList = getFileStatuses(pattern);
        List<UniformFile> files = new LinkedList<>();
        for (URIStatus uriStatus : statusList){
            if(uriStatus.isFolder() && fileType != FileType.FILE){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                UniformFile file = new AlluxioUFLDirectory(ufl, basePath, uriStatus.getFileInfo(), fileSystem, currentUser);
                files.add(file);
            }else if(fileType != FileType.DIRECTORY && !uriStatus.isFolder()){
                String relativePath = UFLHelper.extractRelativePath(uriStatus.getPath(), basePath);
                UFL ufl = new UFL(String.format("%s%s", this.ufl.getBrokerUrl(), relativePath));
                UniformFile file = new AlluxioUFLFile(ufl, basePath, uriStatus.getFileInfo(), fileSystem, currentUser);
                files.add(file);
            }
        }
        return files;
    }

}
