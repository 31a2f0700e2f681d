/*
 * Shared data source constants: a read-size cap, XML element names for connection settings,
 * database types and database objects, and one tag key.
 */
package org.gardavan.brackets.ds;

public abstract class DataSourceConstants {
    /**
     * 1 << 20 equals 1,048,576.
     */
    public static final int DS_MAX_READ_SIZE = 1 << 20;
    public static final String ELE_CONNECTION_SETTINGS = "ConnectionSettings";


    public static final String ELE_DB_DATA_TYPES = "DataTypes";
    public static final String ELE_DB_INDEX_TYPES = "IndexTypes";

    public static final String ELE_DB_TABLE = "Table";
    public static final String ELE_DB_QUERY = "Query";
    public static final String ELE_DB_VIEW = "View";

    public static final String TAG_DATASOURCE_CATS = "dsCats";
}
