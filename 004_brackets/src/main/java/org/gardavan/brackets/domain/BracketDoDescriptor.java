/*
 * Persists a data object descriptor in BRK_DO_DESCRIPTOR, binding a unique URL to one column set.
 * Saving or deleting the descriptor carries through to its column set and, by that set's own
 * cascade, to the columns.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "BRK_DO_DESCRIPTOR")
public class BracketDoDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    /**
     * The database rejects a second descriptor with the same URL, and URLs longer than 1024
     * characters do not fit.
     */
    @Column(name = "URL", length = 1024, unique = true)
    private String url;
    /**
     * Here COLUMN_SET_ID is a foreign key in this table that points at BRK_COLUMN_SET. Eager fetch
     * loads the set and its columns with the descriptor.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "COLUMN_SET_ID")
    private BracketColumnSet columnSet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BracketColumnSet getColumnSet() {
        return columnSet;
    }

    public void setColumnSet(BracketColumnSet columnSet) {
        this.columnSet = columnSet;
    }
}
