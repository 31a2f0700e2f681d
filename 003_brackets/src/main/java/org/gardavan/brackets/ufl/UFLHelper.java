/*
 * Strips a base directory prefix from a slash-separated path, and checks whether a string
 * containing "://" parses through UFL to one of the schemes hdfs, hbfs or lfs, matched
 * case-insensitively.
 */
package org.gardavan.brackets.ufl;

import org.apache.commons.lang3.Validate;

public abstract class UFLHelper {

    public static final char FOLDER_SEPARATOR = '/';

    public static String extractRelativePath(String path, String basePath) {
        Validate.notEmpty(path, "path is empty!", new Object[0]);

        // With no base, the path is only made to start with '/', so "a/b" gives "/a/b".
        if (basePath == null || basePath.isEmpty()) {
            if (path.charAt(0) != FOLDER_SEPARATOR) {
                return FOLDER_SEPARATOR + path;
            }
            return path;
        }

        if (basePath.charAt(basePath.length() - 1) == FOLDER_SEPARATOR) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }

        // Rejects a path that shares only a name prefix with the base: for base "/data",
        // "/database" fails because the character at index 5 is 'b'.
        if (!path.startsWith(basePath)
                || (path.length() > basePath.length() && path.charAt(basePath.length()) != FOLDER_SEPARATOR)) {
            throw new IllegalArgumentException("Path is invalid!");
        }

        // The base's trailing slash was removed above, so "/data/x" with base "/data/" yields
        // "/x", and a path equal to the base yields "".
        return path.substring(basePath.length());
    }

    public static boolean isUFL(String uflpath) {
        // Strings without "://" return false before any UFL parsing.
        if (!uflpath.contains("://")) {
            return false;
        }
        UFL ufl = new UFL(uflpath);
        String scheme = ufl.getScheme();
        if (null == scheme) {
            return false;
        }
        return isSupport(scheme);
    }

    public static boolean isSupport(String type) {
        if (type.equalsIgnoreCase("hdfs")) {
            return true;
        }

        if (type.equalsIgnoreCase("hbfs")) {
            return true;
        }

        if (type.equalsIgnoreCase("lfs")) {
            return true;
        }

        return false;
    }
}
