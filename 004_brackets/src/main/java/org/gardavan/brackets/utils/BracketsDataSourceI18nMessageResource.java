/*
 * Formats messages from the i18n.bracketsDataSourceMsg bundle through one shared I18nMessageSource
 * loaded with this class's class loader. Both format methods pass their parameters through
 * rebuildParams, which copies them into a new array and turns a null array into an empty one.
 */
package org.gardavan.brackets.utils;

import java.util.Locale;

import org.gardavan.util.i18n.I18nMessageSource;

public abstract class BracketsDataSourceI18nMessageResource {

    private static I18nMessageSource i18nMessageSource = new I18nMessageSource(
            "i18n.bracketsDataSourceMsg",
            BracketsDataSourceI18nMessageResource.class.getClassLoader());

    public static String format(String key, Object... params) {
        return i18nMessageSource.format(key, rebuildParams(params));
    }


    /**
     * The length is zero for null. For example, two params give a two-element copy in the same
     * order.
     */
    protected static Object[] rebuildParams(Object[] params) {
        int l = 0;
        if (params != null) {
            l += params.length;
        }
        Object[] p = new Object[l];
        if (params != null && params.length > 0) {
            System.arraycopy(params, 0, p, 0, params.length);
        }
        return p;
    }

    public static String format(Locale locale, String key,
                                Object... params) {
        return i18nMessageSource.format(locale, key, rebuildParams(params));
    }
}
