/*
 * Checks the CREATE TABLE text DorisDialect builds for a one-column table: the column's original
 * type and NOT NULL flag form the column list, the same column becomes the hash distribution key,
 * and a single-replica property is appended.
 */
package org.gardavan.brackets.doris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.junit.jupiter.api.Test;

class DorisDialectTest {

    @Test
    void createTableIsDistributedByItsFirstColumn() {
        BracketColumnMetadata id = new BracketColumnMetadata("id");
        id.setOriginalType("INT");
        id.setNullable(false);
        BracketColumnSetMetadata table = new BracketColumnSetMetadata("t");
        table.setColumns(Arrays.asList(id));
        // The expected text keeps the newline before the first column and the space before the
        // closing parenthesis, so any whitespace change in the dialect fails this equality.
        assertEquals("CREATE TABLE d.t (\nid INT NOT NULL ) DISTRIBUTED BY HASH (id)"
                        + " PROPERTIES ( \"replication_num\" = \"1\" )",
                new DorisDialect().getCreateTableSql("d", table));
    }
}
