// Stand-in for the maker's moql library: one column of a query result, its name and the expression it was selected by.
package org.gardavan.moql;

public class ColumnDefinition {

    protected String name;

    protected String value;

    public ColumnDefinition(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
