/*
 * Unit checks of the PostgreSQL dialect's generated SQL, compared string for string with no
 * database involved. Spacing and quoting in each expected line are therefore part of what the
 * dialect must produce, and a change of one space fails the test.
 */
package org.gardavan.brackets.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.junit.jupiter.api.Test;

class PostgreSQLDialectTest {
    private final PostgreSQLDialect dialect = new PostgreSQLDialect();

    @Test
    void aColumnChangeSetsTypeNullabilityAndDefaultApart() {
        // The column starts with only a name; type, nullability and default are then set step by
        // step, so each call sees a different column state.
        BracketColumnMetadata column = new BracketColumnMetadata("n");
        column.setOriginalType("int4");
        column.setNullable(true);
        // One statement changes the type with a USING cast and drops NOT NULL, while the default
        // is handled by a separate call.
        assertEquals("ALTER TABLE s.t ALTER COLUMN n  TYPE int4 USING \"n\"::int4  , ALTER COLUMN \"n\"  DROP NOT NULL",
                dialect.alterColumn("s", "t", column));
        // With no default value set yet, the default statement removes any default.
        assertEquals("ALTER TABLE \"s\".\"t\" ALTER COLUMN \"n\" DROP DEFAULT", dialect.alterDefaultValue("s", "t", column));
        // Once a default is set, the same call emits SET DEFAULT with the value appended exactly
        // as given, quotes included.
        column.setDefaultValue("'7'");
        assertEquals("ALTER TABLE \"s\".\"t\" ALTER COLUMN \"n\" SET DEFAULT'7'", dialect.alterDefaultValue("s", "t", column));
    }

    @Test
    void schemasIndexesAndKeysUsePostgresSyntax() {
        assertEquals("CREATE SCHEMA s AUTHORIZATION postgres", dialect.addSchema("s", "postgres"));
        // The access method follows USING and the columns are joined by commas with no spaces;
        // CONCURRENTLY is a form PostgreSQL refuses inside a transaction block.
        assertEquals("CREATE INDEX CONCURRENTLY i ON s.t  USING btree (a,b)",
                dialect.addIndex("s", "t", "btree", "i", Arrays.asList("a", "b")));
        assertEquals("DROP INDEX s.i;", dialect.getDropIndexSql("s", "i"));
        // The key is dropped by PostgreSQL's default name for it, the table name plus "_pkey".
        assertEquals("ALTER TABLE s.t DROP CONSTRAINT t_pkey", dialect.dropPrimaryKey("s", "t"));
        // a constraint name must start with a letter: "fk" leads the random part
        assertTrue(dialect.addForeignKey("s", "t", Arrays.asList("a"), "s", "p", Arrays.asList("id"), "cascade", null)
                .matches("ALTER TABLE s.t ADD CONSTRAINT fk[A-Za-z0-9]{5} FOREIGN KEY \\(a\\) REFERENCES s.p \\(id\\) ON DELETE cascade"));
    }
}
