// Stand-in for the maker's datax library: a named row set, the result of reading a data object.
package org.gardavan.datax.sd;

public interface PlRowSet extends RowSet {
    String getName();
}
