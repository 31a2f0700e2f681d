/*
 * Fixed identifiers for the root group and the default space. It also defines four typed root
 * subgroups: database, file system, stream service and application. Each subgroup has an id from
 * 003001 to 003004 and a name that equals its type string. Each also has a display alias.
 */
package org.gardavan.brackets.constant;

public class BracketsGroupConstants {

    public static final String SPACE_DEFAULT_ID = "201";
    public final static String ROOT_GROUP_ID ="101";
    public final static String ROOT_GROUP_NAME = "root";

    //数据库  类型
    public static final String ROOT_GROUP_DB_ID = "003001";
    /**
     * Name and type hold the same string here, as in each group below.
     */
    public static final String ROOT_GROUP_DB_NAME = "DataBaseGroup";
    public static final String ROOT_GROUP_DB_TYPE = "DataBaseGroup";
    public static final String ROOT_GROUP_DB_ALIAS = "数据库";


    //文件系统  类型
    public static final String ROOT_GROUP_FS_ID = "003002";
    public static final String ROOT_GROUP_FS_NAME = "FileSystemGroup";
    public static final String ROOT_GROUP_FS_TYPE = "FileSystemGroup";
    public static final String ROOT_GROUP_FS_ALIAS = "文件系统";

    //消息服务  类型
    public static final String ROOT_GROUP_SS_ID = "003003";
    public static final String ROOT_GROUP_SS_NAME = "SteamServiceGroup";
    public static final String ROOT_GROUP_SS_TYPE = "SteamServiceGroup";
    public static final String ROOT_GROUP_SS_ALIAS = "消息服务";


    //应用程序  类型
    public static final String ROOT_GROUP_APP_ID = "003004";
    public static final String ROOT_GROUP_APP_NAME = "AppGroup";
    public static final String ROOT_GROUP_APP_TYPE = "AppGroup";
    public static final String ROOT_GROUP_APP_ALIAS = "应用程序";
}
