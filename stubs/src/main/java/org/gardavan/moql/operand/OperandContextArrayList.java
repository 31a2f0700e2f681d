// Stand-in for the maker's moql library: a list value inside a query record (an array field of a document).
package org.gardavan.moql.operand;

import java.util.ArrayList;
import java.util.Collection;

public class OperandContextArrayList extends ArrayList<Object> {

    public OperandContextArrayList(Collection<?> values) {
        super(values);
    }
}
