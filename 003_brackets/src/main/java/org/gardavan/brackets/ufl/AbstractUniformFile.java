/*
 * Defines a base for file handles that checks the caller's request and then hands it to an
 * abstract inner method. Each public method first applies guards: null or empty arguments, listing
 * only on directories, and streams and writes only on non-directories. Only after those guards
 * does it call the matching inner method, which a subclass supplies. The listing overloads without
 * a pattern pass null to the inner methods, while the overloads with a pattern insist on a
 * non-empty one. The handle's location and directory flag are fixed when it is built.
 */
package org.gardavan.brackets.ufl;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.Validate;

public abstract class AbstractUniformFile implements UniformFile, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Only this field and directory carry Gson's Expose mark, so a Gson instance set to honour
     * Expose writes these two and leaves currentUser out.
     */
    @Expose
    protected UFL ufl;
    @Expose
    protected boolean directory;
    protected String currentUser;

    /**
     * ufl must be non-null or Validate throws; currentUser is stored as given and may be null.
     */
    public AbstractUniformFile(UFL ufl, boolean directory, String currentUser) {
        Validate.notNull(ufl, "ufl is empty!", new Object[0]);
        this.ufl = ufl;
        this.currentUser = currentUser;
        this.directory = directory;
    }

    public UFL getUfl() {
        return ufl;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * A plain file throws UnsupportedOperationException here, before any subclass code runs; the
     * null pattern tells innerList to apply no name filter.
     */
    public List<UFL> list(FileType fileType) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        if (!directory) {
            throw new UnsupportedOperationException();
        }

        return innerList(fileType, null);
    }

    public List<UniformFile> listFiles(FileType fileType) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        if (!directory) {
            throw new UnsupportedOperationException();
        }
        return innerListFiles(fileType, null);
    }

    /**
     * Both inner listing methods receive either null, meaning no filter, or a non-empty pattern;
     * they never receive an empty string from this class.
     */
    protected abstract List<UniformFile> innerListFiles(FileType fileType, String pattern) throws IOException;

    protected abstract List<UFL> innerList(FileType fileType, String pattern) throws IOException;

    /**
     * Validate.notEmpty rejects both null and "" here, so a caller wanting no filter must use the
     * one-argument overload.
     */
    public List<UFL> list(FileType fileType, String pattern) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        Validate.notEmpty(pattern, "pattern is empty!", new Object[0]);
        if (!directory) {
            throw new UnsupportedOperationException();
        }

        return innerList(fileType, pattern);
    }

    public List<UniformFile> listFiles(FileType fileType, String pattern) throws IOException {
        Validate.notNull(fileType, "fileType is null!", new Object[0]);
        Validate.notEmpty(pattern, "pattern is empty!", new Object[0]);
        if (!directory) {
            throw new UnsupportedOperationException();
        }
        return innerListFiles(fileType, pattern);
    }

    /**
     * The read and write stream getters mirror the listing guard: they run only for
     * non-directories.
     */
    public InputStream getInputStream() throws IOException {
        if (directory) {
            throw new UnsupportedOperationException("Directory no support the method!");
        }
        return innerGetInputStream();
    }

    protected abstract InputStream innerGetInputStream() throws IOException;

    /**
     * Delegates with append false, so by default the subclass opens the stream to replace content
     * rather than add to it.
     */
    public OutputStream getOutputStream() throws IOException {
        if (directory) {
            throw new UnsupportedOperationException("Directory no support the method!");
        }
        return innerGetOutputStream(false);
    }

    public OutputStream getOutputStream(boolean append) throws IOException {
        if (directory) {
            throw new UnsupportedOperationException("Directory no support the method!");
        }
        return innerGetOutputStream(append);
    }

    protected abstract OutputStream innerGetOutputStream(boolean append) throws IOException;

    /**
     * The stream is checked for null before the directory check, so a null stream on a directory
     * fails with the Validate error instead.
     */
    public void write(InputStream is, boolean append) throws IOException {
        Validate.notNull(is, "inputstream is null", new Object[0]);
        if (directory) {
            throw new UnsupportedOperationException();
        }
        innerWrite(is, append);
    }

    protected abstract void innerWrite(InputStream is, boolean append) throws IOException;
}
