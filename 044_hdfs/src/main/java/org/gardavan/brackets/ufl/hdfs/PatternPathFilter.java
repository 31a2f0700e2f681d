/*
 * Accepts an HDFS path only when its final name component matches a regular expression in full.
 * For example, ".*\.csv" accepts "a.csv" but rejects "a.csv.bak", and parent directory names are
 * never tested.
 */
package org.gardavan.brackets.ufl.hdfs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class PatternPathFilter implements PathFilter {
    protected Pattern pattern;

    public PatternPathFilter(String regExp) {
        // A null or empty expression fails here, and an invalid one fails in Pattern.compile, so
        // errors show up at construction.
        Validate.notEmpty(regExp, "regExp is empty!", new Object[0]);
        pattern = Pattern.compile(regExp);
    }

    @Override
    public boolean accept(Path path) {
        Matcher matcher = pattern.matcher(path.getName());
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

}
