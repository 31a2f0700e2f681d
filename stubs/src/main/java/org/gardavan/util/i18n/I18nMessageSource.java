// Stand-in for the maker's util library: messages of a resource bundle, formatted with their parameters.
package org.gardavan.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nMessageSource {

    private final String baseName;

    private final ClassLoader classLoader;

    public I18nMessageSource(String baseName, ClassLoader classLoader) {
        this.baseName = baseName;
        this.classLoader = classLoader;
    }

    public String format(String key, Object[] params) {
        return format(Locale.getDefault(), key, params);
    }

    public String format(Locale locale, String key, Object[] params) {
        try {
            String pattern = ResourceBundle.getBundle(baseName, locale, classLoader).getString(key);
            return MessageFormat.format(pattern, params);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
