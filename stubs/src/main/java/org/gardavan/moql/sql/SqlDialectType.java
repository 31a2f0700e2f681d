// Stand-in for the maker's moql query engine: the SQL dialects a statement is translated to.
package org.gardavan.moql.sql;

public enum SqlDialectType {
    MYSQL('`'), POSTGRESQL('"'), ORACLE('"'), DB2('"'), SQLSERVER('"');

    private final char quote;

    SqlDialectType(char quote) {
        this.quote = quote;
    }

    /** The character that quotes identifiers in this dialect. */
    public char getQuote() {
        return quote;
    }
}
