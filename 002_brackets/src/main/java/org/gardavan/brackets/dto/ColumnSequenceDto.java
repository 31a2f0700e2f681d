/*
 * Names an ordered list of column names, which starts empty so names can be added through the
 * getter.
 */
package org.gardavan.brackets.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ColumnSequenceDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The ArrayList keeps the order and allows duplicates; nothing here checks the names.
     */
    private List<String> columnNames = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }
}
