/*
 * Checks the exact SQL text MysqlDialect builds for adding an index, modifying a column and
 * dropping a primary key, including its spacing.
 */
package org.gardavan.brackets.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.junit.jupiter.api.Test;

class MysqlDialectTest {
    private final MysqlDialect dialect = new MysqlDialect();

    @Test
    void indexesKeepTheirKindAndMethodOnlyWhereMysqlTakesOne() {
        // The "normal" kind contributes an empty word, which leaves two spaces after "add". The
        // method is appended as a USING clause.
        assertEquals("alter table test.t add  index i(a,b) USING btree",
                dialect.addIndex("test", "t", "normal", "btree", "i", Arrays.asList("a", "b")));
        assertEquals("alter table test.t add unique index i(a) USING hash",
                dialect.addIndex("test", "t", "unique", "hash", "i", Arrays.asList("a")));
        // For FULLTEXT the btree method is dropped and no USING clause is written, leaving only a
        // trailing space.
        assertEquals("alter table test.t add FULLTEXT index i(a) ",
                dialect.addIndex("test", "t", "FULLTEXT", "btree", "i", Arrays.asList("a")));
    }

    @Test
    void columnChangesAndKeyDropNameTheSchema() {
        BracketColumnMetadata column = new BracketColumnMetadata("name");
        column.setOriginalType("varchar");
        column.setPrecision(80);
        column.setNullable(false);
        column.setDefaultValue("'x'");
        // The type is rendered with its precision as varchar(80), and the DEFAULT clause comes
        // before NOT NULL.
        assertEquals("alter table test.t MODIFY COLUMN name varchar(80) DEFAULT 'x' NOT NULL",
                dialect.alterColumn("test", "t", column));
        assertEquals("ALTER TABLE test.t DROP PRIMARY KEY", dialect.dropPrimaryKey("test", "t"));
    }
}
