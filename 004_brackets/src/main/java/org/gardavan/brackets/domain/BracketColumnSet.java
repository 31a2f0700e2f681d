/*
 * Persists a set of columns in table BRK_COLUMN_SET and owns them through a foreign key on the
 * column rows. Its id is produced by a custom generator when the set is first saved.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "BRK_COLUMN_SET")
public class BracketColumnSet implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The id is at most 24 characters and is filled by ResourceUUIDGenerator on insert, so it
     * stays null until then.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    /**
     * The foreign key COLUMN_SET_ID sits on BRK_COLUMN rows. Cascade ALL and eager fetch make the
     * columns save, delete and load with the set.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "COLUMN_SET_ID")
    private Set<BracketColumn> columns = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<BracketColumn> getColumns() {
        return columns;
    }

    public void setColumns(Set<BracketColumn> columns) {
        this.columns = columns;
    }
}
