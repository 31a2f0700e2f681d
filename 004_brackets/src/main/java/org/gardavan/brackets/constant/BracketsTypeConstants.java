/*
 * Abstract holder of source type codes for databases, file systems and message queues, in local,
 * remote, distributed and cloud forms.
 */
package org.gardavan.brackets.constant;

public   abstract class BracketsTypeConstants {

    public static final String BRACKETS_TYPE_RDB = "RDB";
    public static final String BRACKETS_TYPE_DOC_DB = "DocDB";
    public static final String BRACKETS_COLUMN_BASED = "ColumnDB";
    public static final String BRACKETS_TYPE_CLOUD_DB = "CloudDB";
    public static final String BRACKETS_TYPE_LFS = "LFS";

    //RFS 别名为Remote File Service
    public static final String BRACKETS_Remote_FS = "RemoteFS";

    public static final String BRACKETS_TYPE_DFS = "DFS";

    //CloudFS
    public static final String BRACKETS_TYPE_CLOUD_FS = "CloudFS";

    public static final String BRACKETS_TYPE_DMQ = "DMQ";

    public static final String BRACKETS_TYPE_CLOUD_MQ = "CloudMQ";
}
