/*
 * Classifies a file extension as structured, semi-structured or unstructured data by looking it up
 * in two public, modifiable extension tables.
 */
package org.gardavan.brackets.util;

import org.gardavan.brackets.ds.DataObjectType;

public abstract class FsUtils {
    /** 结构化数据 */
    public static String[] structed = { "csv", "properties" };
    /** 半结构化数据 */
    public static String[] semiStructed = { "xml", "htm", "html", "xsd", "json",
            "gson", "yaml", "yml" };

    /**
     * 根据扩展名获取数据结构类型
     * 
     * @param extendName
     *            扩展名
     * @return 数据结构类型
     */
    public static DataObjectType getDataObjectType(String extendName) {
        // Lookup is exact and case-sensitive, with no leading dot: 'csv' is STRUCTED, but 'CSV' or
        // '.csv' fall through to UNSTRUCTED, as do null and empty input.
        if (extendName == null || extendName.length() == 0) {
            return DataObjectType.UNSTRUCTED;
        }
        if (inArray(extendName, structed)) {
            return DataObjectType.STRUCTED;
        }
        if (inArray(extendName, semiStructed)) {
            return DataObjectType.SEMI_STRUCTED;
        }
        return DataObjectType.UNSTRUCTED;
    }

    /**
     * 判断data是否在array中，即检查data是否存在于array中
     * 
     * @param data
     *            待检查字串
     * @param array
     *            指定集合
     * @return 如存在则返回true，否则返回false
     */
    public static boolean inArray(String data, String[] array) {
        // Linear scan using equals on each element; a null data never matches.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(data)) {
                return true;
            }
        }
        return false;
    }
}
