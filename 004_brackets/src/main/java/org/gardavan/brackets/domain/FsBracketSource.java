/*
 * Adds a base directory path of up to 255 characters to BracketSource. With JOINED inheritance the
 * path is stored in BRK_FS_SOURCE, whose rows join the parent table's row by key.
 */
package org.gardavan.brackets.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "BRK_FS_SOURCE")
@Inheritance(strategy =InheritanceType.JOINED)
public class FsBracketSource extends BracketSource {
    @Column(name = "BASE_DIR", length = 255)
    protected String baseDir;
    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }
}
