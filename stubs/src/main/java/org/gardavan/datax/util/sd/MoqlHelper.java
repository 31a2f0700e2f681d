// Stand-in for the maker's datax library: reads the tables that a select statement names.
package org.gardavan.datax.util.sd;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MoqlHelper {

    private static final Pattern TABLE = Pattern.compile("\\b(?:from|join)\\s+([\\w.`\"$-]+)", Pattern.CASE_INSENSITIVE);

    /** The names after FROM and JOIN, unquoted, in the order they stand. */
    public static Set<String> extractTables(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            tables.add(m.group(1).replaceAll("[`\"]", ""));
        }
        return tables;
    }
}
