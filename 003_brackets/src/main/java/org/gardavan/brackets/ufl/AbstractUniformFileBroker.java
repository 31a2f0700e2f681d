/*
 * Defines a base for a broker bound to one root URL, which checks every location handed to it
 * before calling an abstract inner operation. The constructor normalises the URL and base
 * directory once. Later, validateUFL compares each UFL's scheme and domain with that URL and
 * rejects paths whose ".." segments climb above the root. Existence checks run before createFile
 * and openFile, so the inner create and open methods see only locations that passed them. The
 * listing methods work at broker level and so apply only the argument checks. buildUfl and
 * toRealPath turn plain paths into full locations and back, using the same normalised URL.
 */
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.Parameterization;

public abstract class AbstractUniformFileBroker implements UniformFileBroker {

    protected String type;
    protected String url;
    protected String baseDir;
    /**
     * Stays null when the constructor receives null; otherwise it holds the list returned by
     * ConfigurationUtils.stripOffTabParameter.
     */
    protected List<Parameterization> propParams;

    /**
     * url and baseDir must be non-empty. The URL may carry no path beyond a single "/"; otherwise,
     * or when it does not parse as a URI, the constructor throws IllegalArgumentException.
     */
    public AbstractUniformFileBroker(String url, String baseDir, List<Parameterization> propParams) {
        Validate.notEmpty(url, "url is empty!", new Object[0]);
        Validate.notEmpty(baseDir, "baseDir is empty!", new Object[0]);

        try {
            URI uri = new URI(url);
            if(uri.getPath().length() > 1) {
                throw new IllegalArgumentException(String.format("url '%s' is invalid!" , url));
            }
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(String.format("url '%s' is invalid!" , url));
        }

        if (url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }
        this.url = url;
        // Backslashes become slashes and one trailing slash is removed, so "C:\data\" is stored as
        // "C:/data".
        baseDir = baseDir.replace('\\', '/');
        if (baseDir.length() > 0 && baseDir.charAt(baseDir.length() - 1) == '/') {
            baseDir = baseDir.substring(0, baseDir.length() - 1);
        }
        this.baseDir = baseDir;

        if (propParams != null) {
            this.propParams = ConfigurationUtils.stripOffTabParameter(propParams);
        }
    }


    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean exist(UFL ufl) throws IOException {
        validateUFL(ufl);
        return innerExist(ufl);
    }

    protected abstract boolean innerExist(UFL ufl) throws IOException;

    /**
     * A UFL is accepted only if its scheme and domain equal this broker's URL and its path never
     * climbs above the root.
     */
    protected void validateUFL(UFL ufl) {
        Validate.notNull(ufl, "ufl is null!", new Object[0]);
        if (!ufl.getBrokerUrl().equals(url)) {
            throw new IllegalArgumentException(String.format("Invalid ufl '%s'!", ufl.toString()));
        }

        if (isExceedBaseDir(ufl.getPath())) {
            throw new IllegalArgumentException(String.format("Invalid ufl '%s'! Unauthorized path!", ufl.toString()));
        }
    }

    /**
     * Tracks depth, skipping empty and "." segments. For example, "/a/../../b" gives depths 1, 0,
     * -1, and returns true at -1. By contrast, "/a/./b/.." ends at depth 1 and returns false.
     */
    protected boolean isExceedBaseDir(String path) {
        int l = 0;
        String[] segs = path.split("/");
        for (int i = 0; i < segs.length; i++) {
            if (segs[i].length() == 0 || segs[i].equals(".")) {
                continue;
            }
            if (segs[i].equals("..")) {
                if (--l < 0) {
                    return true;
                }
            } else {
                l++;
            }
        }

        return false;
    }

    public boolean isDirectory(UFL ufl) throws IOException {
        validateUFL(ufl);
        return innerIsDirectory(ufl);
    }

    protected abstract boolean innerIsDirectory(UFL ufl) throws IOException;

    public void mkDirs(UFL ufl) throws IOException {
        validateUFL(ufl);
        innerMkDirs(ufl);
    }

    protected abstract void innerMkDirs(UFL ufl) throws IOException;

    /**
     * A UFL ending in "/" is flagged as a directory and refused. An existing file raises
     * FileAlreadyExistsException, so innerCreate is reached only after innerExist has returned
     * false.
     */
    public UniformFile createFile(UFL ufl) throws IOException {
        validateUFL(ufl);
        if (ufl.isDirectory()) {
            throw new IllegalArgumentException(String.format("The ufl '%s' is directory!", ufl.getUfl()));
        }
        boolean existed = innerExist(ufl);
        if (existed) {
            throw new FileAlreadyExistsException(String.format("The file '%s' has been existed!", ufl.getUfl()));
        }
        return innerCreate(ufl);
    }

    protected abstract UniformFile innerCreate(UFL ufl) throws IOException;

    /**
     * A missing target raises NoSuchFileException before innerOpen is called.
     */
    public UniformFile openFile(UFL ufl) throws IOException {
        validateUFL(ufl);
        if (!innerExist(ufl)) {
            throw new NoSuchFileException(String.format("The file '%s' doesn't exist!", ufl.getUfl()));
        }
        return innerOpen(ufl);
    }

    /**
     * Closing is the same as calling destroy, so try-with-resources tears down the broker.
     */
    public void close() throws IOException {
        destroy();
    }

    protected abstract UniformFile innerOpen(UFL ufl) throws IOException;

    public boolean deleteFile(UFL ufl) throws IOException {
        validateUFL(ufl);
        return innerDelete(ufl);
    }

    protected abstract boolean innerDelete(UFL ufl) throws IOException;

    /**
     * Unlike the file-level version, there is no directory check here; a null pattern still means
     * no filter.
     */
    public List<UFL> list(FileType fileType) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);

        return innerList(fileType, null);
    }

    protected abstract List<UFL> innerList(FileType fileType, String pattern) throws IOException;

    public List<UniformFile> listFiles(FileType fileType) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);

        return innerListFiles(fileType, null);
    }

    protected abstract List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException;

    public List<UFL> list(FileType fileType, String pattern) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        Validate.notEmpty(pattern, "pattern is empty!", new Object[0]);

        return innerList(fileType, pattern);
    }

    public List<UniformFile> listFiles(FileType fileType, String pattern) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        Validate.notEmpty(pattern, "pattern is empty!", new Object[0]);

        return innerListFiles(fileType, pattern);
    }

    public UFL buildUfl(String path) {
        int index1 = path.indexOf("://");
        if (index1 != -1) {
            if(!path.startsWith(url)) {
                throw new IllegalArgumentException("Unknown ufl");
            }
            return new UFL(path);
        }

        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return new UFL(url + path);
    }

    /**
     * Joins the subclass's getURI() text with the normalised UFL path, so it relies on the
     * subclass implementing getURI.
     */
    public String toRealPath(UFL ufl) {
        return String.format("%s%s", getURI().toString(), ufl.getPath());
    }
}
