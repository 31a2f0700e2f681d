/*
 * Abstract holder of exception message keys, each ending in .msg, so the class itself cannot be
 * instantiated.
 */
package org.gardavan.brackets.constant;

public abstract class BracketsExceptionConstants {
    public static final String BRK_SQL_SUPPORT_EXCEPTION = "00000001.msg";

    public static final String BRK_FILE_ALREADY_EXISTS_EXCEPTION = "00000002.msg";

    public static final String ECM_GROUP_ROOT_ERROR = "00000203.msg";

    public static final String ECM_GROUP_NOT_EXISTED = "00000201.msg";
}
