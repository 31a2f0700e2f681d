// Stand-in for the maker's lang library: ${name} and ${name:default} placeholders in a text.
package org.gardavan.lang.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class PropertyPlaceholder {

    public static final String PREFIX = "${";

    public static final String SUFFIX = "}";

    // Replaces each ${name} found in the map (or with its default after ':'); others stay as they are
    public static String resolvePlaceholders(String text, Map<?, ?> values) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int start = text.indexOf(PREFIX); start != -1; start = text.indexOf(PREFIX, from)) {
            int end = text.indexOf(SUFFIX, start + PREFIX.length());
            if (end == -1) {
                break;
            }
            String name = text.substring(start + PREFIX.length(), end);
            int colon = name.indexOf(':');
            Object value = values.get(colon == -1 ? name : name.substring(0, colon));
            if (value == null && colon != -1) {
                value = name.substring(colon + 1);
            }
            sb.append(text, from, start).append(value == null ? text.substring(start, end + 1) : value);
            from = end + 1;
        }
        return sb.append(text.substring(from)).toString();
    }

    // Names of the placeholders in the text, in order
    public static List<String> getPlaceholders(String text, String prefix, String suffix) {
        List<String> placeholders = new LinkedList<String>();
        int start = text == null ? -1 : text.indexOf(prefix);
        while (start != -1) {
            int end = text.indexOf(suffix, start + prefix.length());
            if (end == -1) {
                break;
            }
            placeholders.add(text.substring(start + prefix.length(), end));
            start = text.indexOf(prefix, end + suffix.length());
        }
        return placeholders;
    }
}
