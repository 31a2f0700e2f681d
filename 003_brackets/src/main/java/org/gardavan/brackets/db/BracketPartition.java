/*
 * Describes one partition by name, method, expression and a free-text description, and only stores
 * these serializable values.
 */
package org.gardavan.brackets.db;

import java.io.Serializable;

public class BracketPartition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Method and expression are free strings; nothing here checks that they fit each other.
     */
    private String method;

    private String expression;

    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
