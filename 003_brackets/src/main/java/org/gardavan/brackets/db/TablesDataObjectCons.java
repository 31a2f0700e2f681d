/*
 * String constants naming table, view, schema and catalog kinds, plus format templates with one %s
 * placeholder.
 */
package org.gardavan.brackets.db;

public class TablesDataObjectCons {
    public static final String TABLE_TYPE_TABLE = "TABLE";

    public static final String SCHEMA_TYPE = "SCHEMA";

    public static final String TABLES_TYPE = "TABLES";

    public static final String VIEWS_TYPE = "VIEWS";

    public static final String CATALOG_TYPE = "CATALOG";

    /**
     * Filled with String.format, so a name sales gives sales/Schemas; the Tables and Views
     * templates work the same way.
     */
    public static final String SCHEMA_TYPE_TABLE_SCHEMA = "%s/Schemas";

    public static final String TABLE_TYPE_SYSTEM_TABLE = "SYSTEM TABLE";

    public static final String TABLE_TYPE_TABLE_SCHEMA = "%s/Tables";

    public static final String TABLE_TYPE_VIEW = "VIEW";

    public static final String TABLE_TYPE_VIEW_SCHEMA = "%s/Views";
}
