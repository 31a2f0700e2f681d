// Stand-in for the maker's util library: accepts the file names in which a regular expression is found.
package org.gardavan.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class PatternFileNameFilter implements FilenameFilter {
    private final Pattern pattern;

    public PatternFileNameFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).find();
    }
}
