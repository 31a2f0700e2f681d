/*
 * Derives a data source URL from a data object URL by keeping the part up to the path.
 */
package org.gardavan.brackets.util;

import org.apache.commons.lang3.Validate;

public abstract class BracketUtils {

    public static String getDataSourceUrl(String dataObjectUrl) {
        Validate.notEmpty(dataObjectUrl, "dataObjectUrl is empty!");
        int index = dataObjectUrl.indexOf("://");
        if (index == -1) {
            throw new IllegalArgumentException(String.format(
                    "Invalid data object url '%s'!", dataObjectUrl));
        }
        index = dataObjectUrl.indexOf('/', index + 3);
        if (index != -1) {
            return dataObjectUrl.substring(0, index);
        }
        return dataObjectUrl;
    }
}
