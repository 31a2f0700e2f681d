/*
 * Builds a DatabaseTableServiceImpl whose repository, source manager and source are mocks, and
 * whose publisher is a list that keeps every event in the order it was published. The source
 * reports the current table: three columns, one index, a primary key on id and one foreign key.
 * updateTable is then given a description that keeps one column, changes one, adds one and leaves
 * one out, and also replaces the index, the key and the foreign keys. text reduces each captured
 * event to a short line, so a single assertion checks both which events were published and their
 * order.
 */
package org.gardavan.brackets.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.dto.BracketColumnMetadataDto;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;
import org.gardavan.brackets.dto.BracketDataTableDto;
import org.gardavan.brackets.dto.ColumnSequenceDto;
import org.gardavan.brackets.dto.ForeignKeyDto;
import org.gardavan.brackets.dto.IndexDto;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.event.AddColumnEvent;
import org.gardavan.brackets.event.AddForeignKeyEvent;
import org.gardavan.brackets.event.AddIndexEvent;
import org.gardavan.brackets.event.AddPrimaryKeyEvent;
import org.gardavan.brackets.event.AlterColumnEvent;
import org.gardavan.brackets.event.DropColumnEvent;
import org.gardavan.brackets.event.DropForeignKeyEvent;
import org.gardavan.brackets.event.DropIndexEvent;
import org.gardavan.brackets.event.DropPrimaryKeyEvent;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.junit.jupiter.api.Test;

/** PUT /{id}/describe: the difference between the table and the description sent becomes one event per change. */
class DescribeDiffTest {

    /**
     * Current-table side: the type is upper case and nullable is false. Because "id" is INT here
     * and "int" in the request yet yields no alter event, the comparison must ignore the case of
     * type names.
     */
    static BracketColumnMetadata column(String name, String type, int precision) {
        BracketColumnMetadata column = new BracketColumnMetadata(name);
        column.setOriginalType(type);
        column.setPrecision(precision);
        column.setNullable(false);
        return column;
    }

    /**
     * Requested side: lower-case type, scale fixed at 0 and nullable left unset.
     */
    static BracketColumnMetadataDto dto(String name, String type, int precision) {
        BracketColumnMetadataDto column = new BracketColumnMetadataDto();
        column.setName(name);
        column.setType(type);
        column.setPrecision(precision);
        column.setScale(0);
        return column;
    }

    /**
     * Names only the fields the assertion reads. For an added column only the first column of the
     * event's set is shown. The last line casts without a check, so an event type not listed above
     * fails with ClassCastException instead of getting a misleading line.
     */
    static String text(Object event) {
        if (event instanceof AddColumnEvent e) {
            return "add column " + e.getBracketColumnSetMetadata().getColumns().get(0).getName();
        } else if (event instanceof DropColumnEvent e) {
            return "drop column " + e.getColumns();
        } else if (event instanceof AlterColumnEvent e) {
            return "alter column " + e.getColumns().stream().map(c -> c.getName()).collect(Collectors.toList());
        } else if (event instanceof AddIndexEvent e) {
            return "add index " + e.getIndexName() + " " + e.getIndexType() + " " + e.getIndexMethod() + " " + e.getColumns();
        } else if (event instanceof DropIndexEvent e) {
            return "drop index " + e.getIndexName();
        } else if (event instanceof AddPrimaryKeyEvent e) {
            return "add key " + e.getColumns();
        } else if (event instanceof DropPrimaryKeyEvent) {
            return "drop key";
        } else if (event instanceof AddForeignKeyEvent) {
            return "add foreign key";
        }
        return "drop foreign key " + ((DropForeignKeyEvent) event).getForeignKeyName();
    }

    @Test
    void eachChangeOfThePutBecomesOneEventAndWhatStaysMakesNone() throws Exception {
        ManageableDbSource source = mock(ManageableDbSource.class);
        when(source.getName()).thenReturn("s");
        when(source.getType()).thenReturn("mysql");
        BracketColumnSetMetadata table = new BracketColumnSetMetadata("t");
        table.setColumns(List.of(column("id", "INT", 10), column("name", "VARCHAR", 50), column("old", "VARCHAR", 10)));
        // Mockito matches these stubs only for empty catalog and schema with table "t". Any other
        // arguments return null or an empty list, so the table url given to updateTable must
        // resolve to exactly these arguments.
        when(source.getTable("", "", "t")).thenReturn(table);
        IndexEntity index = new IndexEntity();
        index.setName("idx_name");
        index.setType("normal");
        index.setMethod("btree");
        index.setColumns(List.of("name"));
        // The index on "name" is missing from the request, so it is expected to give one drop
        // event.
        when(source.showIndex("", "", "t")).thenReturn(List.of(index));
        PrimaryKeyEntity key = new PrimaryKeyEntity();
        key.setName("PRIMARY");
        key.setColumns(List.of("id"));
        when(source.showPrimaryKey("", "", "t")).thenReturn(key);
        // The foreign key carries only its name; the request's empty list must turn it into a
        // single drop.
        RestraintEntity foreignKey = new RestraintEntity();
        foreignKey.setName("fk_a");
        when(source.showRestraint("", "", "t")).thenReturn(List.of(foreignKey));

        // The fields are assigned directly instead of injected, which works only because they are
        // visible from this package.
        DatabaseTableServiceImpl service = new DatabaseTableServiceImpl();
        service.bracketSourceRepository = mock(BracketSourceRepository.class);
        // Only id "x" finds a source; the manager then returns the mocked source for any
        // BracketSource.
        when(service.bracketSourceRepository.findById("x")).thenReturn(Optional.of(new BracketSource()));
        service.databaseSourceManager = mock(DatabaseSourceManager.class);
        when(service.databaseSourceManager.openSource(any())).thenReturn(source);
        List<Object> events = new ArrayList<>();
        // The method reference fits the publisher because its one method takes the event, and the
        // list keeps the publishing order.
        service.publisher = events::add;

        BracketDataTableDto put = new BracketDataTableDto();
        BracketColumnSetMetadataDto columns = new BracketColumnSetMetadataDto();
        columns.setName("t");
        // Against the table, id is unchanged, name goes from 50 to 80 (alter), c1 is new (add) and
        // old is absent (drop).
        columns.setColumns(List.of(dto("id", "int", 10), dto("name", "varchar", 80), dto("c1", "int", 0)));
        put.setColumnSetMetadata(columns);
        IndexDto newIndex = new IndexDto();
        newIndex.setName("idx_c1");
        newIndex.setType("normal");
        newIndex.setMethod("btree");
        newIndex.setField(List.of("c1"));
        put.setIndex(List.of(newIndex));
        // Moving the key from [id] to [id, name] is expected as a drop followed by an add, not as
        // one change.
        ColumnSequenceDto newKey = new ColumnSequenceDto();
        newKey.setColumnNames(List.of("id", "name"));
        put.setPrimaryKey(newKey);
        put.setForeignKey(new ArrayList<ForeignKeyDto>());
        service.updateTable("x", "mysql://s/Tables/t", put);

        // Columns come first (add, drop, alter), then indexes (add before drop), then the primary
        // key, then foreign keys.
        assertEquals(List.of("add column c1", "drop column [old]", "alter column [name]", "add index idx_c1 normal btree [c1]",
                "drop index idx_name", "drop key", "add key [id, name]", "drop foreign key fk_a"),
                events.stream().map(DescribeDiffTest::text).collect(Collectors.toList()));
    }
}
