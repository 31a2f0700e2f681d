/*
 * Maps a column to table BRK_COLUMN through JPA, adding type, default value, nullability,
 * precision, scale, JSON properties and a key flag to what Resource provides. Child columns point
 * to their parent through PARENT_ID, so columns form a tree that loads and saves as a whole.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.gardavan.domain.core.Resource;

@Entity
@Table(name = "BRK_COLUMN")
public class BracketColumn extends Resource {
    private static final long serialVersionUID = 1L;
    @Column(name = "COL_TYPE", length = 128)
    private String type;
    /**
     * No converter is given, so the value is stored in Java serialized form, and reading it back
     * needs the same classes on the classpath.
     */
    @Column(name = "DEFAULT_VALUE")
    private Serializable defaultValue;
    @Column(name = "NULLABLE")
    private boolean nullable;
    @Column(name = "COL_PRECISION")
    private Integer precision;
    @Column(name = "COL_SCALE")
    private Integer scale;
    /**
     * JSON text longer than 4000 characters does not fit this column.
     */
    @Column(name = "JSON_PROPS", length = 4000)
    private String jsonProps;
    @Column(name = "IS_KEY")
    private boolean key;
    /**
     * This one-to-many is unidirectional, and its foreign key PARENT_ID sits on the child rows in
     * the same table. Because of cascade ALL and eager fetch, saving, deleting or loading a column
     * does the same for its whole subtree.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "PARENT_ID")
    private Set<BracketColumn> children = new HashSet<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Serializable getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Serializable defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getJsonProps() {
        return jsonProps;
    }

    public void setJsonProps(String jsonProps) {
        this.jsonProps = jsonProps;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public Set<BracketColumn> getChildren() {
        return children;
    }

    public void setChildren(Set<BracketColumn> children) {
        this.children = children;
    }
}
