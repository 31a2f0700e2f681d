/*
 * Checks the CREATE TABLE text the ClickHouse dialect writes for a two-column table keyed on id.
 */
package org.gardavan.brackets.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.datax.sd.ColumnSequence;
import org.junit.jupiter.api.Test;

class ClickHouseDialectTest {

    @Test
    void createTableWrapsNullableColumnsAndCapitalisesTypes() {
        BracketColumnMetadata id = new BracketColumnMetadata("id");
        // Given as uInt32, the type comes out with its first letter raised, as UInt32, and without
        // a Nullable wrapper because the column is not nullable.
        id.setOriginalType("uInt32");
        id.setNullable(false);
        BracketColumnMetadata name = new BracketColumnMetadata("name");
        name.setOriginalType("String");
        name.setNullable(true);
        BracketColumnSetMetadata table = new BracketColumnSetMetadata("t");
        table.setColumns(Arrays.asList(id, name));
        table.setKeySequence(new ColumnSequence(Arrays.asList("id")));
        // Schema d prefixes the table as d.t, the key sequence becomes PRIMARY KEY (id), and the
        // engine written is MergeTree.
        assertEquals("CREATE TABLE d.t (\nid UInt32,\nname Nullable(String)) engine = MergeTree PRIMARY KEY (id)",
                new ClickHouseDialect().getCreateTableSql("d", table));
    }
}
