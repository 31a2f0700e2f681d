/*
 * Mutable holder of the three parts that locate a database table: catalog, schema and table name.
 * All three start null and nothing validates them.
 */
package org.gardavan.brackets.utils;

public class DataSourceObject {
    private String catalog;

    private String schema;

    private String tableName;

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
