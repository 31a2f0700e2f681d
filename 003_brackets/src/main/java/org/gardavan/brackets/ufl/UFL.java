package org.gardavan.brackets.ufl;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public class UFL implements Serializable {

    private static final long serialVersionUID = 1L;
    public static char SOLIDUS_SEPARATOR = '/';
    public static char DOT_SEPARATOR = '.';
    /**
     * Only the raw string and the name carry Expose. A Gson round-trip set to honour Expose
     * therefore restores those two fields without re-running parseUFL.
     */
    @Expose
    protected String ufl;
    protected String scheme;
    protected String domain;
    protected String fullPath;
    protected String parentPath;
    @Expose
    protected String name;

    protected boolean directory = false;

    /**
     * The raw string is assigned only after parsing succeeds, so a failed parse leaves no
     * half-built object behind.
     */
    public UFL(String ufl) {
        Validate.notEmpty(ufl, "ufl is empty!", new Object[0]);
        parseUFL(ufl);
        this.ufl = ufl;
    }

    /**
     * Swaps every backslash for a slash and leaves the other characters untouched; for example,
     * "a\b" becomes "a/b".
     */
    public static String adjustBackslash(String ufl) {
        StringBuilder sbud = new StringBuilder();
        for (int i = 0; i < ufl.length(); i++) {
            char ch = ufl.charAt(i);
            if (ch == '\\') {
                sbud.append('/');
            } else {
                sbud.append(ch);
            }
        }
        return sbud.toString();
    }

    protected void parseUFL(String ufl) {
        int index1 = ufl.indexOf("://");
        if (index1 == -1) {
            throw new IllegalArgumentException("Invalid ufl format!");
        }

        scheme = ufl.substring(0, index1);
        index1 += 3;

        int index2 = ufl.indexOf(SOLIDUS_SEPARATOR, index1);
        if (index2 == -1) {
            throw new IllegalArgumentException("Invalid ufl format!");
        }

        domain = ufl.substring(index1, index2);
        if (ufl.charAt(ufl.length() - 1) != SOLIDUS_SEPARATOR) {
            fullPath = ufl.substring(index2);
        } else {
            directory = true;
            if (index2 + 1 == ufl.length()) {
                fullPath = "/";
            } else {
                fullPath = ufl.substring(index2, ufl.length() - 1);
            }
        }
        if (fullPath.length() == 0) {
            throw new IllegalArgumentException("Invalid ufl format!");
        }
        fullPath = simplifyPath(fullPath);
        parsePath(fullPath);
    }

    /**
     * Keeps a stack of segments. ".." pops one segment only when the stack is non-empty, so extra
     * ".." segments are dropped instead of failing. The leading empty segment preserves the
     * initial "/". For example, "/a/b/../c.txt" splits into "", "a", "b", "..", "c.txt", keeps "",
     * "a", "c.txt", and rejoins as "/a/c.txt".
     */
    protected String simplifyPath(String path) {
        String[] segs = path.split("/");
        String[] pSegs = new String[segs.length];
        int cur = 0;
        for (int i = 0; i < segs.length; i++) {
            if (segs[i].equals(".")) {
                continue;
            }
            if (segs[i].equals("..")) {
                if (cur > 0) {
                    cur--;
                }
            } else {
                pSegs[cur] = segs[i];
                cur++;
            }
        }

        return toPath(pSegs, cur);
    }

    protected String toPath(String[] segs, int len) {
        StringBuilder sbud = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                sbud.append("/");
            }
            sbud.append(segs[i]);
        }

        return sbud.toString();
    }

    /**
     * The parent keeps its trailing slash. For example, "/a/c.txt" gives parent "/a/" and name
     * "c.txt", and "/c.txt" gives parent "/" and name "c.txt".
     */
    protected void parsePath(String path) {
        int index = path.lastIndexOf(SOLIDUS_SEPARATOR);
        if (index == 0) {
            parentPath = "/";
            name = path.substring(1);
            return;
        }
        parentPath = path.substring(0, index + 1);
        name = path.substring(index + 1);
    }

    protected void validatePath(String path) {
        int index = path.lastIndexOf(DOT_SEPARATOR);
        if (index != -1 && path.charAt(path.length() - 1) == SOLIDUS_SEPARATOR) {
            throw new IllegalArgumentException("ufl doesn't support relative path! path is '" + path + "' .");
        }
    }

    public String getUfl() {
        return ufl;
    }

    public String getScheme() {
        return scheme;
    }

    public String getDomain() {
        return domain;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the text after the last dot, so "x.tar.gz" gives "gz"; a name with no dot gives
     * null.
     */
    public String getExtendName() {
        int index = name.lastIndexOf(DOT_SEPARATOR);
        if (index != -1) {
            return name.substring(index + 1);
        }

        return null;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getBrokerUrl() {
        return String.format("%s://%s", scheme, domain);
    }

    public String getPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        return ufl;
    }
}
