/*
 * Runs the relational data objects and CommonRdbDialect against a live MySQL-protocol database
 * through one shared static connection and SqlRunner. connect rebuilds a three-row table before
 * any test. The first two tests read it through SchemaDataObject and TableDataObject, paging and
 * filtering it. The third issues the dialect's DDL and reads the results back with the dialect's
 * result handlers. The view it creates stays until dropAll, which drops the view and then the
 * table before closing the connection.
 */
package org.gardavan.brackets.rdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs against the MariaDB of the machine: localhost:3306, root without password, database test
class RdbOnMariaDbTest {
    static Connection connection;
    static SqlRunner sqlRunner = new SqlRunner();
    static CommonRdbDialect dialect = new CommonRdbDialect();

    @BeforeAll
    static void connect() throws Exception {
        CommonAuthSettings auth = new CommonAuthSettings();
        auth.setAccountName("root");
        auth.setPassword("");
        BracketDBConnectionSettings settings = new BracketDBConnectionSettings();
        settings.setAuthSettings(auth);
        settings.setDriver("com.mysql.cj.jdbc.Driver");
        settings.setUrl("jdbc:mysql://%s:%p/%d");
        settings.setAddress("localhost");
        settings.setPort(3306);
        settings.setDbName("test");
        connection = BracketDBConnectionFactory.createConnection(settings);
        // The view and table are dropped first so that setup can be repeated after a run that
        // stopped before dropAll.
        sqlRunner.update(connection, "drop view if exists rdb006_names");
        sqlRunner.update(connection, "drop table if exists rdb006_items");
        sqlRunner.update(connection, "create table rdb006_items (id int primary key, name varchar(20))");
        for (int i = 1; i <= 3; i++) {
            // The rows are ids 1 to 3 with names item1 to item3, bound as statement parameters
            // rather than joined into the SQL.
            sqlRunner.update(connection, "insert into rdb006_items values (?, ?)", i, "item" + i);
        }
    }

    @AfterAll
    static void dropAll() throws Exception {
        // Casting null to Object[] passes a null parameter array itself, not an array holding one
        // null, so the statement runs with no parameters.
        sqlRunner.update(connection, "drop view if exists rdb006_names", (Object[]) null);
        sqlRunner.update(connection, "drop table if exists rdb006_items", (Object[]) null);
        connection.close();
    }

    @Test
    void browsesSchemaToTableAndReadsAPage() throws Exception {
        // The schema's first child is its Tables folder, whose url adds "/Tables" to the schema
        // url.
        List<DataObject> folders = new SchemaDataObject("test", "mysql://local/test", connection).getChildren();
        assertEquals("mysql://local/test/Tables", folders.get(0).getUrl());
        TableDataObject table = (TableDataObject) folders.get(0).getChildren().stream()
                .filter(d -> d.getName().equals("rdb006_items")).findFirst().get();
        assertEquals("mysql://local/test/Tables/rdb006_items", table.getUrl());

        // A null filter reads every row. Page 2 of size 2 over three rows holds only the third row
        // (page 1 holds ids 1 and 2), so pages count from 1 and rows come in id order.
        PlRowSet page = table.getData(null, new DataPage(2, 2));
        assertEquals(1, page.getRows().size());
        assertEquals(3, ((Number) page.getRows().get(0)[0]).intValue());
        // The size counts all rows, whatever page was read.
        assertEquals(3, table.getDataSize());
    }

    @Test
    void filtersAPageByATextOrANumber() throws Exception {
        // Built straight from a table url, without going through the schema.
        TableDataObject table = new TableDataObject("mysql://local/test/Tables/rdb006_items", connection);
        PlRowSet byText = table.getData(Map.of("name", "item2"), new DataPage(1, 10));
        assertEquals(1, byText.getRows().size());
        assertEquals(2, ((Number) byText.getRows().get(0)[0]).intValue());
        // The filter takes an Integer as well as a String value.
        PlRowSet byNumber = table.getData(Map.of("id", 3), new DataPage(1, 10));
        assertEquals(1, byNumber.getRows().size());
        assertEquals("item3", byNumber.getRows().get(0)[1]);
    }

    @Test
    void dialectStatementsReadBackIndexesViewsAndSchemas() throws Exception {
        // Exactly one index is expected back, so the primary key is not among those
        // indexResultHandler returns.
        sqlRunner.update(connection, dialect.addIndex("test", "rdb006_items", "normal", "idx_name", List.of("name")));
        sqlRunner.update(connection, dialect.createOrReplaceView("test", "rdb006_names", "select name from rdb006_items"));

        List<IndexEntity> indexes = sqlRunner.query(connection, dialect.showIndex("test", "rdb006_items"),
                dialect.indexResultHandler());
        assertEquals(1, indexes.size());
        assertEquals("idx_name", indexes.get(0).getName());
        assertEquals(List.of("name"), indexes.get(0).getColumns());
        assertEquals("normal", indexes.get(0).getType());

        // Each view row is a map with at least the keys "table_name" and "view_definition".
        List<Map<String, String>> views = sqlRunner.query(connection, dialect.showViews("test"),
                dialect.viewSetResultHandler());
        assertTrue(views.stream().anyMatch(v -> v.get("table_name").equals("rdb006_names")
                && v.get("view_definition").contains("rdb006_items")));

        // showDatabasesHandler gives a collection of database names.
        assertTrue(sqlRunner.query(connection, dialect.showSchemas(), dialect.showDatabasesHandler()).contains("test"));
    }
}
