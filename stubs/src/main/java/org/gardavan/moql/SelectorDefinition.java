// Stand-in for the maker's moql query engine: a parsed select statement (this stand-in keeps its normalized text).
package org.gardavan.moql;

import java.io.Serializable;

public class SelectorDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String statement;

    public SelectorDefinition(String statement) {
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}
