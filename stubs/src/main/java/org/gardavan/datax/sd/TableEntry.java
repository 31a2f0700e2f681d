// Stand-in for the maker's datax library: an entry of a table listing (its name).
package org.gardavan.datax.sd;

public class TableEntry {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
