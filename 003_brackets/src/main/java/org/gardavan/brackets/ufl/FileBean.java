/*
 * Holds a value object describing one file-system entry: its full path, directory flag, size and
 * last-modified time, with range checks on construction.
 */
package org.gardavan.brackets.ufl;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;

public class FileBean extends TaggerUnit<String> {

    private static final long serialVersionUID = 1L;
    protected String fullPath;
    protected boolean directory;
    protected long size;
    protected long lastModifiedTime;

    /**
     * Leaves every field at its default and skips all validation.
     */
    protected FileBean() {

    }

    /**
     * Size is checked only for files, so a directory may carry any size, including a negative one.
     * fullPath must be non-empty and lastModifiedTime at least 0, or Validate throws.
     */
    public FileBean(String fullPath, boolean directory, long size, long lastModifiedTime) {
        Validate.notEmpty(fullPath, "fullPath is empyt!", new Object[0]);
        if (!directory) {
            Validate.isTrue(size > -1, "size is less than 0!", new Object[0]);
        }

        Validate.isTrue(lastModifiedTime >= 0, "lastModifiedTime is less than 0!", new Object[0]);
        this.fullPath = fullPath;
        this.directory = directory;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }
}
