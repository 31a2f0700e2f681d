/*
 * Lists the supported file-system kinds, each paired with its lowercase scheme name.
 */
package org.gardavan.brackets.ufl;

public enum FileSystemType {
    LFS("lfs"), HDFS("hdfs"), HBFS("hbfs");

    protected String name;

    private FileSystemType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
