// Stand-in for the maker's util library: path names ('/' or '\' separated).
package org.gardavan.util.io;

import java.io.File;
import java.io.IOException;

public abstract class PathUtils {

    /** The last segment of a path ("" for a path ending with a separator). */
    public static String getFileName(String path) {
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /** The path without its last segment (a trailing separator is ignored); "/" for a top-level name. */
    public static String getParentPath(String path) {
        String p = path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))
                ? path.substring(0, path.length() - 1) : path;
        int index = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return index <= 0 ? "/" : p.substring(0, index);
    }

    /** The canonical path of a directory, ending with the separator. */
    public static String translatePath2CanonicalPath(String path) throws IOException {
        String canonical = new File(path).getCanonicalPath();
        return canonical.endsWith(File.separator) ? canonical : canonical + File.separator;
    }

    /** The child path under the base path, with one separator between them. */
    public static String applyPath(String basePath, String childPath) {
        if (basePath.endsWith("/") || basePath.endsWith("\\")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (childPath.startsWith("/") || childPath.startsWith("\\")) {
            childPath = childPath.substring(1);
        }
        return basePath + "/" + childPath;
    }
}
