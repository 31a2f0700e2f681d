package org.gardavan.brackets.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.exception.BracketException;

/**
 * Table and schema management. Every default is a no-op or returns an empty result, so a source
 * overrides only what it supports. The mutating defaults report nothing, so callers cannot detect
 * that a change was skipped. createSchema and dropSchema declare no BracketException.
 */
public interface SchemaTableManageable {

    /**
     * 更新table
     *
     * @param catalog
     * @param schema
     * @param columnSetMetadata
     */
    public default void updateTableColumns(String catalog, String schema,
                                           BracketColumnSetMetadata columnSetMetadata) throws BracketException {

    }


    /**
     * 删除字段columns
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @param columns
     */
    public default void dropColumns(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {

    }

    /**
     * 修改字段
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @param columns
     */
    public default void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns)
            throws BracketException {

    }

    /**
     * 增加字段，类似于 ALTER TABLE ADD
     *
     * @param catalog
     * @param schema
     * @param columnSetMetadata
     */
    public default void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata)
            throws BracketException {

    }

    /**
     * 获取一个schema下的tables 列表
     *
     * @param catalog
     * @param schema
     * @return
     */
    public default List<Map<String, Object>> getTables(String catalog, String schema)
            throws BracketException {
        // Returns a new mutable list on each call.
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * 根据模板来查询
     *
     * @param catalog
     * @param schema
     * @param pattern
     * @return
     */
    public default List<Map<String, Object>> getTables(String catalog, String schema, String pattern)
            throws BracketException {
        return new ArrayList<Map<String, Object>>();
    }


    /**
     * 获取dbSource下的schema
     *
     * @param catalog
     * @return
     */
    public default List<String> showSchema(String catalog) throws BracketException {
        // An empty list means either no schemas or no support for listing them.
        return new ArrayList<String>();
    }

    /**
     * 获取所有schema信息
     *
     * @param catalog
     * @return
     */
    public default List<String> querySchema(String catalog) throws BracketException {
        return new ArrayList<String>();
    }

    /**
     * 创建schema
     *
     * @param catalog
     * @param name
     * @param owner
     */
    public default void createSchema(String catalog,String name, String owner) {

    }

    /**
     * 删除schema
     *
     * @param catalog
     * @param name
     */
    public default void dropSchema(String catalog, String name) {

    }

    /**
     * 创建表
     *
     * @param catalog
     * @param schema
     * @param tableMetadata
     */
    public default void createTable(String catalog,String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {

    }


    /**
     * 删除表
     *
     * @param catalog
     * @param schema
     * @param tableName
     */
    public default void dropTable(String catalog, String schema, String tableName) throws BracketException {

    }

    /**
     * 修改schema/catalog和表名
     *
     * @param catalog
     * @param schema
     * @param tableMetadata
     */
    public default void updateTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata)
            throws BracketException {

    }

    /**
     * 查询单个table
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     */
    public default BracketColumnSetMetadata getTable(String catalog, String schema, String tableName)
            throws BracketException {
        // Never returns null. The default is an empty metadata object with a null name, so a
        // missing table shows up as zero columns.
        return new BracketColumnSetMetadata();
    }

}
