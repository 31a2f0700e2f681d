package org.gardavan.brackets.db;

import java.util.List;

import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.exception.BracketException;

/**
 * By default no primary key is reported, and add and drop requests are ignored.
 */
public interface PrimaryKeyManageable {
    /**
     * 显示主键
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     */
    public default PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        // Null covers both "no key" and "no support", so callers must check for it.
        return null;
    }


    /**
     * 添加主键
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @param columns
     */
    public default void addPrimaryKey(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {

    }


    /**
     * 删除主键
     *
     * @param catalog
     * @param schema
     * @param tableName
     */
    public default void dropPrimaryKey(String catalog, String schema, String tableName)
            throws BracketException {

    }

}
